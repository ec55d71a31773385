/*
 * Shows a read-only dialog with a title and a text passed in through the arguments, closed by a
 * single Cancel button.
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

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.R;

public class SettingInfoDialogFragment extends DialogFragment {
    public String title;
    private String text;

    public static SettingInfoDialogFragment newInstance(String title, String text) {

        SettingInfoDialogFragment dialog = new SettingInfoDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        // The text is stored with putSerializable but read back with getString, which returns it
        // because the stored object is a String.
        bundle.putSerializable("text", text);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        title = getArguments().getString("title");
        text = getArguments().getString("text");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_setting_info, null);
        builder.setView(view);
        // Title and text are set only when both arrived; otherwise the dialog is built from the
        // bare layout and dismiss() is requested.
        if ((text != null)&&(title != null)) {
            builder.setTitle(title);
            TextView textView = view.findViewById(R.id.text_setting_info);
            textView.setText(text);
        }
        else dismiss();

        builder.setNegativeButton(Application.getAppContext().getString(R.string.text_button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
        return builder.create();
    }
}
