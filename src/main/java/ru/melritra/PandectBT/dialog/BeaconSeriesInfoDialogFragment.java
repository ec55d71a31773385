/*
 * Shows one beacon's serial-structure data in an AlertDialog: the header as hex, which also keys
 * the title lookup, and the body as text. newInstance stores the data in the arguments, and
 * onCreateDialog reads it back to fill the layout. Between onResume and onPause the fragment is
 * subscribed on the default EventBus, so a connect or disconnect event dismisses it.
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
import ru.melritra.PandectBT.DTO.BeaconSerialStructureData;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.helper.converter.MessageConverter;

public class BeaconSeriesInfoDialogFragment extends DialogFragment {
    /**
     * Static, so all instances share it. onCreateDialog overwrites it from a "tag" argument that
     * newInstance never sets, which leaves it "Unknown".
     */
    public static String tag = BeaconSeriesInfoDialogFragment.class.getName();
    private BeaconSerialStructureData seriesData;

    public static BeaconSeriesInfoDialogFragment newInstance(BeaconSerialStructureData seriesData) {
        BeaconSeriesInfoDialogFragment dialogFragment = new BeaconSeriesInfoDialogFragment();
        Bundle bundle = new Bundle();
        // The key "manuf" is reused here for series data, and onCreateDialog must read the same
        // key.
        bundle.putSerializable("manuf", seriesData);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume must stay paired, because EventBus
        // rejects a second registration of the same subscriber.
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
        seriesData = (BeaconSerialStructureData) getArguments().getSerializable("manuf");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_series, null);
        builder.setView(v);

        TextView address = v.findViewById(R.id.text_dialog_address);
        // Shows the header bytes as hex; the title below is looked up by this same string.
        address.setText(MessageConverter.toHexString(seriesData.getHeader()));

        TextView series = v.findViewById(R.id.text_dialog_series);
        // The body bytes are decoded with the platform default charset, so bytes that are invalid
        // in that charset appear as replacement characters.
        series.setText(new String(seriesData.getBody()));

        builder.setTitle(Application.getNameManager().getName(MessageConverter.toHexString(seriesData.getHeader()), Application.getAppContext().getString(R.string.text_name_beacon)));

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
     * Either connection action dismisses the dialog; every other action falls through with no
     * effect.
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
