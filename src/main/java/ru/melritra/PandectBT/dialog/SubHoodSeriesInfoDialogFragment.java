/*
 * Shows one serial-structure record in a dialog: the header bytes as a hex string in the address
 * field, the body bytes as text in the series field, and a title looked up from the same hex
 * header. The record reaches onCreateDialog only through the fragment arguments set in
 * newInstance, so instances should be built with newInstance. While resumed, the fragment listens
 * on the default EventBus and closes itself when a connect or disconnect event arrives.
 */
package ru.melritra.PandectBT.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.SubHoodSerialStructureData;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.helper.converter.MessageConverter;

public class SubHoodSeriesInfoDialogFragment extends DialogFragment {

    public static String TAG = SubHoodSeriesInfoDialogFragment.class.getName();
    /**
     * Filled from the arguments in onCreateDialog and null before that.
     */
    private SubHoodSerialStructureData serialStructure;

    public static SubHoodSeriesInfoDialogFragment newInstance(@NonNull final SubHoodSerialStructureData serialStructure) {
        SubHoodSeriesInfoDialogFragment f = new SubHoodSeriesInfoDialogFragment();
        Bundle args = new Bundle();
        // Stored as a Serializable under the key "serial", which onCreateDialog reads back and
        // casts.
        args.putSerializable("serial", serialStructure);
        f.setArguments(args);

        return f;
    }
    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the register call in onResume, so bus events reach the
        // dialog only while it is in the foreground.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        serialStructure = (SubHoodSerialStructureData) getArguments().getSerializable("serial");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_series, null);
        builder.setView(view);
        ((TextView)view.findViewById(R.id.text_dialog_address)).setText(MessageConverter.toHexString(serialStructure.getHeader()));
        ((TextView)view.findViewById(R.id.text_dialog_series)).setText(new String(serialStructure.getBody()));
        // The name manager gets the hex header as the lookup key and the sub-hood string as the
        // fallback name.
        builder.setTitle(Application.getNameManager().getName(MessageConverter.toHexString(serialStructure.getHeader()), Application.getAppContext().getString(R.string.text_name_sub_hood)));

        builder.setNegativeButton(Application.getAppContext().getString(R.string.text_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SubHoodSeriesInfoDialogFragment.this.dismiss();
            }
        });
        return builder.create();
    }

    // Closes the dialog whenever the device connects or disconnects
    @Subscribe
    public void receivedCOMUpdate(ServiceUpdateEvent event) {
        // Any action other than the two connection events leaves step at -1, which the second
        // switch ignores.
        int step = -1;
        switch (event.getAction()) {
            case "gat_connected": {step = 0; break;}
            case "gat_disconnected": {step = 1; break;}
        }

        switch (step) {
            case 0:
            case 1: {this.dismiss(); break;}
        }
    }
}
