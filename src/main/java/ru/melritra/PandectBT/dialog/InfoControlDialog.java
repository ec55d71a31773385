/*
 * Shows a device's name, serial number, model and firmware version in a plain Dialog that has one
 * button to close it. The byte fields of ManufactureData are turned into text with the platform
 * default charset. While started, it listens on EventBus and closes itself on a connection or
 * disconnection event.
 */
package ru.melritra.PandectBT.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.melritra.PandectBT.DTO.ManufactureData;
import ru.melritra.PandectBT.DTO.SessionDevice;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;

public class InfoControlDialog extends Dialog {
    private SessionDevice device;
    private ManufactureData manufactureData;

    public InfoControlDialog(Context context, SessionDevice device,
                             ManufactureData manufactureData) {
        super(context);
        this.device = device;
        this.manufactureData = manufactureData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_device_info);

        // Without both objects there is nothing to show, so the dialog closes at once and the
        // fields are never filled.
        if(manufactureData == null || device == null){
            dismiss();
            return;
        }

        setTitle(device.getName());

        ((TextView) findViewById(R.id.text_serial_number))
                .setText(new String(manufactureData.getSerialNumber()));

        ((TextView) findViewById(R.id.text_device_model))
                .setText(new String(manufactureData.getModel()));

        ((TextView) findViewById(R.id.text_firmware_version))
                .setText(new String(manufactureData.getFirmwareVersion()));

        ((Button) findViewById(R.id.butt_dialog_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop pairs each register with one
        // unregister, even when the dialog is shown and hidden several times.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void receivedCOMUpdate(ServiceUpdateEvent event)
    {
        // Either connection change closes the dialog, and every other action is ignored. A null
        // action throws NullPointerException in the String switch.
        switch (event.getAction())
        {
            case "gat_connected":
            case "gat_disconnected":
                this.dismiss();
                break;
            default:
                break;
        }
    }
}
