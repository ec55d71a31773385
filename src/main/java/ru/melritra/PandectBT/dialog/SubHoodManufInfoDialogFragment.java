/*
 * Shows information about a sub-hood unit from a SubHoodManufactureData: its data bytes as a hex
 * string and its version. The same hex string also keys the title lookup. The object travels in
 * the arguments and is read back in onCreateDialog. A single Cancel button closes the dialog, and
 * while resumed it also closes on either of two connection actions from the default EventBus.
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
import ru.melritra.PandectBT.DTO.SubHoodManufactureData;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.helper.converter.MessageConverter;

public class SubHoodManufInfoDialogFragment extends DialogFragment {

    /**
     * The class's fully qualified name, usable as a fragment tag.
     */
    public static String fragmentTag = SubHoodManufInfoDialogFragment.class.getName();
    /**
     * Read from the arguments, so a re-created dialog has it too.
     */
    private SubHoodManufactureData manufactureData;

    public static SubHoodManufInfoDialogFragment newInstance(SubHoodManufactureData manufactureData) {
        SubHoodManufInfoDialogFragment f = new SubHoodManufInfoDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("manuf", manufactureData);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so events sent while the dialog is paused
        // do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        manufactureData = (SubHoodManufactureData) getArguments().getSerializable("manuf");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_token_manuf, null);
        builder.setView(view);

        TextView textAddr = view.findViewById(R.id.text_dialog_address);
        // The same hex string is computed again for the title lookup below.
        textAddr.setText(MessageConverter.toHexString(manufactureData.getData()));

        TextView textSoft = view.findViewById(R.id.text_dialog_version);
        // The version bytes are decoded with the platform default charset.
        textSoft.setText(new String(manufactureData.getVersion()));

        // The title comes from the application's name manager, given the hex string and the
        // sub-hood name text from resources.
        builder.setTitle(Application.getNameManager().getName(MessageConverter.toHexString(manufactureData.getData()),Application.getAppContext().getString(R.string.text_name_sub_hood)));

        builder.setNegativeButton(Application.getAppContext().getString(R.string.text_button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
        return builder.create();
    }

    @Subscribe
    public void receivedCOMUpdate(ServiceUpdateEvent event) {
        // Either action closes the dialog; any other action is ignored.
        switch (event.getAction()) {
            case "gat_disconnected":
            case "gat_connected":
                dismiss();
                break;
        }
    }
}
