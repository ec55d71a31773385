/*
 * Builds an AlertDialog with one Cancel button from a RelayManufactureData carried in the fragment
 * arguments. newInstance serializes the data into the bundle under "manuf"; onCreateDialog casts
 * it back and uses MessageConverter to turn the address bytes into hex. That hex string is also
 * the key passed to the name manager for the title. The fragment registers with EventBus while it
 * is resumed and closes itself on a connection or disconnection event.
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
import ru.melritra.PandectBT.DTO.RelayManufactureData;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.helper.converter.MessageConverter;

/**
 * Shows a relay's address as hex and its version bytes as text. The title is the saved device name
 * for that address.
 */
public class RelayManufInfoDialogFragment extends DialogFragment {
    /**
     * Static, so all instances share one value; it starts as the class name.
     */
    public static String tag = RelayManufInfoDialogFragment.class.getName();
    private RelayManufactureData manufactureData;

    public static RelayManufInfoDialogFragment newInstance(RelayManufactureData data){
        RelayManufInfoDialogFragment tmp = new RelayManufInfoDialogFragment();

        Bundle args = new Bundle();
        // The data object is serialized into the bundle, so it is still there after the fragment
        // is re-created.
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
        // Has to be the RelayManufactureData that newInstance stored; if the entry is missing this
        // gives null, and the getData call below throws.
        manufactureData = (RelayManufactureData) getArguments().getSerializable("manuf");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_token_manuf, null);

        builder.setView(view);

        TextView addressText = view.findViewById(R.id.text_dialog_address);
        // The same hex conversion is done again for the title, so the address shown and the key
        // used for the name lookup always match.
        addressText.setText(MessageConverter.toHexString(manufactureData.getData()));

        TextView versionText = view.findViewById(R.id.text_dialog_version);
        versionText.setText(new String(manufactureData.getVersion()));

        // The default relay name text is passed to getName along with the hex address.
        builder.setTitle(Application.getNameManager().getName(MessageConverter.toHexString(manufactureData.getData()),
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
