/*
 * Lets the user pick one entry from a keyed list of labels using radio buttons, and returns the
 * chosen key to a target fragment. newInstance flattens the SparseArray into parallel key and
 * label arrays in the arguments. onCreateDialog rebuilds the map, adds one RadioButton per entry
 * and checks the one whose key matches selectedKey. Taps update selectedKey, and OK sends it back
 * through onActivityResult under the extra name valueKey. The dialog closes on connection events
 * received while it is resumed.
 */
package ru.melritra.PandectBT.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;

public class RadioButtonDialogFragment extends DialogFragment {

    /**
     * Static, so it holds whatever the latest newInstance call set, for every instance. It also
     * forms valueKey, so the caller reads the result extra under title + "_value".
     */
    public static String title;
    /**
     * Example: the title "Mode" gives the extra name "Mode_value".
     */
    public static String valueKey;
    private SparseArray<String> options;
    /**
     * Starts as the key passed to newInstance and changes on each tap. OK reports it even if the
     * user never tapped, in which case the starting key comes back unchanged.
     */
    private int selectedKey;

    public static RadioButtonDialogFragment newInstance(String title, String valueKey,
                                                        SparseArray<String> options, int selectedKey)
    {
        RadioButtonDialogFragment dialog = new RadioButtonDialogFragment();
        // The choices and the selection go in the arguments, so a re-created dialog keeps them.
        Bundle args = new Bundle();
        args.putInt("selectedKey", selectedKey);
        // With null options no arrays are stored, and the dialog then shows an empty radio group.
        if (options != null) {
            int[] keys = new int[options.size()];
            String[] labels = new String[options.size()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = options.keyAt(i);
                labels[i] = options.valueAt(i);
            }
            args.putIntArray("keys", keys);
            args.putStringArray("labels", labels);
        }
        dialog.setArguments(args);
        RadioButtonDialogFragment.title = title;
        RadioButtonDialogFragment.valueKey = RadioButtonDialogFragment.title + "_value";
        return dialog;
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
        selectedKey = getArguments().getInt("selectedKey");
        int[] keys = getArguments().getIntArray("keys");
        String[] labels = getArguments().getStringArray("labels");
        if (keys != null) {
            options = new SparseArray<>();
            // Rebuilds the map from the same pairs. SparseArray keeps its keys sorted, so the
            // buttons appear in ascending key order.
            for (int i = 0; i < keys.length; i++) options.put(keys[i], labels[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_radio_button, null);
        builder.setView(view);

        RadioGroup rg = view.findViewById(R.id.dialog_fragment_radio_group);

        if (options != null)
        {
            for(int i = 0; i < options.size(); ++i)
            {
                int key = options.keyAt(i);
                //Программно добавляем RadioButton
                RadioButton rdbtn = new RadioButton(getContext());
                // The view id is the button's position, so checkedId in the listener below is a
                // position and not an option key.
                rdbtn.setId(i);
                RadioGroup.LayoutParams p = new RadioGroup.LayoutParams(getContext(), null);
                p.setMargins(15, 15, 15, 15);
                rdbtn.setLayoutParams(p);

                rdbtn.setText(options.get(key));

                // Only the button whose key equals selectedKey starts checked; if no key matches,
                // no button is checked.
                if(selectedKey == key)
                    rdbtn.setChecked(true);

                rg.addView(rdbtn);
            }

            // Обрабатываем выбор пользователем RadioButton
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    RadioButton rb = group.findViewById(checkedId);
                    // Maps the tapped button back to its key by its position in the group.
                    // Example: with options {3: "A", 7: "B"}, tapping "A" gives position 0 and
                    // keyAt(0) = 3, so selectedKey becomes 3.
                    selectedKey = options.keyAt(group.indexOfChild(rb));
                }
            });
        }

        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_settings);
        builder.setPositiveButton(Application.getAppContext().getString(R.string.text_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra(valueKey, selectedKey);
                        // The caller must have set a target fragment and request code; the result
                        // goes straight to that fragment's onActivityResult with RESULT_OK.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        dismiss();
                    }
                }
        );

        builder.setNegativeButton(Application.getAppContext().getString(R.string.text_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel sends no result, so the target fragment's onActivityResult is not
                        // called.
                        dismiss();
                    }
                }
        );

        return builder.create();
    }

    @Subscribe
    public void receivedCOMUpdate(ServiceUpdateEvent event)
    {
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
