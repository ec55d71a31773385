/*
 * Asks the user to confirm a firmware update, showing the current version from the manufacture
 * data next to the version of the update file. Unlike the other dialogs, it extends the framework
 * android.app.DialogFragment. The choice goes to an UpdateChoiceListener held in a field, so after
 * the dialog is re-created, setListener must be called before a button is pressed. Between
 * onResume and onPause it closes on either of two connection actions from the default EventBus,
 * without calling the listener.
 */
package ru.melritra.PandectBT.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.ManufactureData;
import ru.melritra.PandectBT.DTO.UpdateFile;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;

public class StartInternetUpdateDialog extends android.app.DialogFragment {

    private UpdateFile updateFile;
    private ManufactureData manufactureData;
    /**
     * Held only as a field, not in the argument bundle; the activity hands it again to a re-created
     * dialog.
     */
    private UpdateChoiceListener listener;

    public static StartInternetUpdateDialog newInstance(UpdateFile file, ManufactureData manufactureData, UpdateChoiceListener listener) {
        StartInternetUpdateDialog d = new StartInternetUpdateDialog();
        d.listener = listener;
        Bundle args = new Bundle();
        args.putSerializable("file", file);
        args.putSerializable("manuf", manufactureData);
        d.setArguments(args);
        return d;
    }

    public void setListener(UpdateChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Requests the keyboard as visible through the window's soft input mode each time the
        // dialog opens.
        super.onActivityCreated(savedInstanceState);
        // показывает клавиатуру при открытии диалога
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both objects come from the arguments, so unlike the listener they survive re-creation.
        updateFile = (UpdateFile) getArguments().getSerializable("file");
        manufactureData = (ManufactureData) getArguments().getSerializable("manuf");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_start_internet_update, null);
        builder.setView(view);
        // Not cancelable: only the two buttons or a bus event close it.
        setCancelable(false);

        TextView textViewCurrentVersion = view.findViewById(R.id.text_current_v);
        // Each version is turned into text with new String(...) and shown as is.
        textViewCurrentVersion.setText(new String(manufactureData.getFirmwareVersion()));

        TextView textViewNewVersion = view.findViewById(R.id.text_downl_v);
        textViewNewVersion.setText(new String(updateFile.getMeta()));

        builder.setTitle(Application.getAppContext().getString(R.string.title_activity_update));
        builder.setPositiveButton(Application.getAppContext().getString(R.string.text_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               // Confirm passes both objects to the listener first and then closes the dialog.
               listener.onConfirm(updateFile,manufactureData);
               dismiss();
            }
        });
        builder.setNegativeButton(Application.getAppContext().getString(R.string.text_button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel informs the listener before closing.
                listener.onCancel();
                dismiss();
            }
        });
        return builder.create();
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

    @Subscribe
    public void receivedCOMUpdate(ServiceUpdateEvent event) {
        switch (event.getAction()) {
            case "gat_disconnected":
            case "gat_connected":
                dismiss();
                break;
        }
    }


    /**
     * Callback for the two button choices; each button press runs exactly one of these methods.
     */
    public interface UpdateChoiceListener {
        void onConfirm(UpdateFile file, ManufactureData manufactureData);
        void onCancel();
    }

}
