/*
 * Shows a device's serial number, model and firmware version and offers two update paths; each one
 * is reported to an UpdateTypeListener before the dialog closes. One button calls
 * onLoadModeSelected, and the other passes the same ManufactureData to onDownloadFirmware. If the
 * device, the data or the listener is null, the dialog closes at once without filling the fields.
 * It listens on EventBus between onStart and onStop and closes on a connection or disconnection
 * event, without calling the listener.
 */
package ru.melritra.PandectBT.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.melritra.PandectBT.DTO.ManufactureData;
import ru.melritra.PandectBT.DTO.SessionDevice;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;

public class SelectTypeUpdateDialog extends Dialog {
    private SessionDevice device;
    private ManufactureData manufactureData;
    private UpdateTypeListener listener;

    public SelectTypeUpdateDialog(Context context, SessionDevice device,
                                  ManufactureData manufactureData, UpdateTypeListener listener) {
        super(context);
        this.device = device;
        this.listener = listener;
        this.manufactureData = manufactureData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_device_select_update);

        // The listener is checked here as well because both buttons call it.
        if(manufactureData == null || device == null  || listener == null){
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

        findViewById(R.id.butt_dialog_to_load_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, while the dialog is still showing.
                listener.onLoadModeSelected();
                dismiss();
            }
        });

        findViewById(R.id.butt_download_firmware).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes on the data object given to the constructor.
                listener.onDownloadFirmware(manufactureData);
                dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each register here is paired with the unregister in onStop.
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
        // action throws in the String switch.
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

    public interface UpdateTypeListener {
        void onLoadModeSelected();
        void onDownloadFirmware(ManufactureData manuf);
    }
}
