/*
 * Shows a relay's serial structure: the header bytes as hex and the body bytes as text, under the
 * title the name manager returns for that hex header. newInstance serializes the
 * RelaySerialStructureData into the arguments under "manuf"; onCreateDialog casts it back and
 * fills the series layout. The only button is Cancel, and the dialog closes itself on connection
 * events received while it is resumed.
 */
package ru.melritra.PandectBT.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.RelaySerialStructureData;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.helper.converter.MessageConverter;

public class RelaySeriesInfoDialogFragment extends DialogFragment {
    /**
     * Static, so all instances share one value; it starts as the class name.
     */
    public static String tag = RelaySeriesInfoDialogFragment.class.getName();
    private RelaySerialStructureData serialData;

    public static RelaySeriesInfoDialogFragment newInstance(RelaySerialStructureData data){
        RelaySeriesInfoDialogFragment tmp = new RelaySeriesInfoDialogFragment();

        Bundle args = new Bundle();
        // onCreateDialog reads the data back under the same "manuf" key.
        args.putSerializable("manuf", data);

        tmp.setArguments(args);

        return tmp;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        tag = getArguments().getString("tag", "Unknown");
        // Gives null if the entry is missing, and the getHeader call below then throws.
        serialData = (RelaySerialStructureData) getArguments().getSerializable("manuf");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_series, null);

        builder.setView(view);

        TextView addressText = view.findViewById(R.id.text_dialog_address);
        // The hex header is both the address line shown here and the key for the title lookup
        // below.
        addressText.setText(MessageConverter.toHexString(serialData.getHeader()));

        TextView versionText = view.findViewById(R.id.text_dialog_series);
        // The body bytes are decoded with the platform default charset.
        versionText.setText(new String(serialData.getBody()));

        builder.setTitle(Application.getNameManager().getName(MessageConverter.toHexString(serialData.getHeader()),
                Application.getAppContext().getString(R.string.text_name_rele)));
        builder.setNegativeButton(Application.getAppContext().getString(R.string.text_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                }
        );

        return builder.create();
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
                dismiss();
                break;
            default:
                break;
        }
    }
}
