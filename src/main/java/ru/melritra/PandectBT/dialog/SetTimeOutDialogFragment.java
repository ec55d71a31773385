/*
 * Shows a modal picker of timeout labels and sends the integer mapped to the chosen label back to
 * the target fragment. newInstance puts a tag, the label array and a copy of the label-to-value
 * map into the arguments, and onCreateDialog reads them back. It fills a NumberPicker whose
 * indexes show the labels and wires OK and Cancel to call the target fragment's onActivityResult
 * directly. The caller must set a target fragment before showing the dialog, since both buttons
 * call into it.
 */
package ru.melritra.PandectBT.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;

public class SetTimeOutDialogFragment extends DialogFragment {

    /**
     * Static, so every instance shares it; each onCreateDialog overwrites it with its own tag,
     * which is also the dialog title.
     */
    public static String dialogTag;
    /**
     * Result extra key, built as the tag plus "_value"; for tag "Alarm" it is "Alarm_value".
     */
    public static String resultKey;
    /**
     * Static and starts at -1; it is set only when OK is pressed.
     */
    private static int selectedValue = -1;
    private String[] timeOutLabels;
    private Map<String, Integer> timeOutValues;

    public static SetTimeOutDialogFragment newInstance(String tag, String[] timeOutLabels, Map<String, Integer> timeOutValues) {
        SetTimeOutDialogFragment f = new SetTimeOutDialogFragment();
        Bundle b = new Bundle();
        b.putString("tag",tag);
        b.putStringArray("labels", timeOutLabels);
        // The map is copied into a HashMap so it can go into the bundle as a Serializable. Each
        // label in timeOutLabels needs a key in it, because OK unboxes the value looked up for the
        // chosen label.
        b.putSerializable("values", new HashMap<>(timeOutValues));
        f.setArguments(b);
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
        // Registering here and unregistering in onPause keeps the two calls paired and limits
        // event delivery to the time the dialog is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogTag= getArguments().getString("tag", "Unknown");
        resultKey = dialogTag+"_value";
        timeOutLabels = getArguments().getStringArray("labels");
        timeOutValues = (Map<String, Integer>) getArguments().getSerializable("values");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_set_to_time_out, null);
        builder.setView(view);

        final NumberPicker picker = view.findViewById(R.id.number_picker_time_out);
        picker.setMinValue(0);
        // The index range is 0..labels.length-1, so three labels give indexes 0, 1 and 2, and the
        // formatter shows labels[index] for each.
        picker.setMaxValue(timeOutLabels.length - 1);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int index) {
                return (timeOutLabels[index]);
            }
        });

        // снять фильтры ввода с внутреннего поля NumberPicker
        try {
            Field inputField;
            // Reads the picker's private mInputText field by reflection; if the field does not
            // exist, the NoSuchFieldException is printed and the picker keeps its own filters.
            inputField = NumberPicker.class.getDeclaredField("mInputText");
            inputField.setAccessible(true);
            EditText etInput = null;
            etInput = (EditText) inputField.get(picker);
            // An empty filter array removes every input filter from that text field.
            etInput.setFilters(new InputFilter[0]);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // The first label is preselected.
        picker.setValue(0);

        builder.setTitle(dialogTag);
        builder.setIcon(R.drawable.ic_settings);
        // Not cancelable, so a back press or an outside tap does not close it; only the buttons
        // and the bus events do.
        setCancelable(false);
        builder.setPositiveButton(Application.getAppContext().getString(R.string.text_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Maps the picker index back to its label and then to its integer; for example,
                // index 1 with labels {"1 min", "5 min"} gives "5 min" and then the value stored
                // for that key.
                String timeOutLabel = timeOutLabels[picker.getValue()];
                selectedValue = timeOutValues.get(timeOutLabel);
                Intent intent = new Intent();
                intent.putExtra(resultKey, selectedValue);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
            }
        });
        builder.setNegativeButton(Application.getAppContext().getString(R.string.text_button_cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                // Cancel still reports to the target, with RESULT_CANCELED and an intent that has
                // no extras.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
                dismiss();
            }
        });
        return builder.create();
    }

    @Subscribe
    public void receivedCOMUpdate(ServiceUpdateEvent event) {
        // Either of these two actions closes the dialog; any other action is ignored.
        switch (event.getAction()) {
            case "gat_disconnected":
            case "gat_connected":
                dismiss();
                break;
        }
    }
}
