/*
 * Builds an AlertDialog from manufacturer data passed through the fragment arguments. newInstance
 * stores the data under "manuf", and onCreateDialog reads it back to fill two text fields and a
 * title keyed by the data's hex string. The default EventBus subscription is live only between
 * onResume and onPause.
 */
package ru.melritra.PandectBT.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.BeaconManufactureData;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.helper.converter.MessageConverter;

/**
 * Shows a beacon's manufacturer data: the raw data as hex and the version bytes as text. It closes
 * itself on any connection state change.
 */
public class BeaconManufInfoDialogFragment extends DialogFragment {
    /**
     * Static and public, so all instances share it. onCreateDialog reassigns it from the
     * arguments' "tag" entry, which newInstance never puts, so once a dialog is built it reads
     * "Unknown".
     */
    public static String tag = BeaconManufInfoDialogFragment.class.getName();
    private BeaconManufactureData manufData;

    public static BeaconManufInfoDialogFragment newInstance(BeaconManufactureData manufData) {
        BeaconManufInfoDialogFragment dialogFragment = new BeaconManufInfoDialogFragment();
        Bundle bundle = new Bundle();
        // The key "manuf" must match the one read in onCreateDialog. Because the data is kept in
        // the arguments, it survives fragment re-creation.
        bundle.putSerializable("manuf", manufData);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume keep the subscription limited to the
        // resumed state. EventBus rejects registering the same subscriber twice, so the two calls
        // must stay balanced.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        tag = getArguments().getString("tag", "Unknown");
        manufData = (BeaconManufactureData) getArguments().getSerializable("manuf");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_token_manuf, null);
        builder.setView(v);

        TextView address = v.findViewById(R.id.text_dialog_address);
        // Shows the raw data bytes as a hex string; the same string is the key for the title
        // lookup below.
        address.setText(MessageConverter.toHexString(manufData.getData()));

        TextView vers = v.findViewById(R.id.text_dialog_version);
        // The version bytes are decoded with the platform default charset.
        vers.setText(new String(manufData.getVersion()));

        // The name manager is queried with the hex key, and the generic beacon label string is
        // passed as its second argument.
        builder.setTitle(Application.getNameManager().getName(MessageConverter.toHexString(manufData.getData()), Application.getAppContext().getString(R.string.text_name_beacon)));

        builder.setNegativeButton(Application.getAppContext().getString(R.string.text_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * EventBus calls this on the posting thread for each ServiceUpdateEvent while the fragment is
     * registered. Any other action is ignored, and a null action would throw NullPointerException
     * from the string switch.
     */
    @Subscribe
    public void receivedCOMUpdate(ServiceUpdateEvent event) {
        switch (event.getAction()) {
            case "gat_connected":
            case "gat_disconnected":
                dismiss();
                break;
        }
    }

}
