/*
 * Asks the user for an integer between a minimum and a maximum, both inclusive, and sends it to
 * the target fragment. onCreateDialog reads the arguments built by newInstance into mostly static
 * fields and chooses the input. A text field is used when the range is wider than 500, otherwise a
 * seek bar whose progress is offset from the minimum. Both inputs keep currentValue up to date,
 * and onStart swaps the OK handler so that an out-of-range value shows a toast instead of closing.
 * Between onResume and onPause the dialog closes on either of two connection actions from the
 * default EventBus.
 */
package ru.melritra.PandectBT.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;

public class SettingDialogFragment extends DialogFragment {

    /**
     * Static, so all instances share it, and each onCreateDialog overwrites it; it is also the
     * dialog title.
     */
    public static String dialogTag;
    private static int oldValue;
    private static int maxValue;
    private static int minValue;
    /**
     * The value the dialog will report. It starts as oldValue and is rewritten by the text watcher
     * or the seek bar listener.
     */
    private static int currentValue;
    /**
     * Result extra key, built as the tag plus "_value".
     */
    public static String valueKey;
    /**
     * Used both as the key for the reverse flag in the arguments and for the echoed flag in the
     * result intent.
     */
    public static String reverseKey = "rev";
    /**
     * Ranges wider than this use the text field: 0..1000 (range 1000) gets the text field, and
     * 0..255 gets the seek bar.
     */
    private static int editTextThreshold = 500;
    private int valueRange;
    /**
     * Set only in the seek bar branch, and only when the minimum is negative.
     */
    private boolean invertProgress;
    private boolean reversed;

    /**
     * Each argument gets its own bundle key; warnAtMax is stored under "error".
     */
    public static SettingDialogFragment newInstance(String tag, String units, boolean reverse, boolean warnAtMax, int oldV, int maxV, int minV) {
        SettingDialogFragment f = new SettingDialogFragment();
        Bundle b = new Bundle();
        b.putInt("oldValue",oldV);
        b.putBoolean(reverseKey, reverse);
        b.putBoolean("error",warnAtMax);
        b.putInt("maxValue",maxV);
        b.putInt("minValue",minV);
        b.putString("tag",tag);
        b.putString("units",units);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // valueRange is already set here because onCreateDialog runs before onActivityCreated; the
        // keyboard is forced visible only in text field mode.
        super.onActivityCreated(savedInstanceState);
        // показывает клавиатуру при вводе значения в поле
        if (valueRange > editTextThreshold) getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after the dialog is shown, so its buttons exist and the OK handler set in
        // the builder can be replaced.
        final AlertDialog d = (AlertDialog) getDialog();
        if(d != null)
        {
            Button posButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
            // A listener set directly on the button bypasses the AlertDialog's automatic dismiss,
            // so the dialog stays open on a bad value. Both bounds are inclusive: with 10..100,
            // the values 10 and 100 pass and 101 shows the toast.
            posButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if (currentValue <= maxValue && currentValue >= minValue) {
                        Intent intent = new Intent();
                        intent.putExtra(valueKey, currentValue);
                        intent.putExtra(reverseKey, reversed);
                        // Delivers the value and the reversed flag by calling the target
                        // fragment's onActivityResult directly, so a target fragment must have
                        // been set.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        dismiss();
                    } else Toast.makeText(getContext(),Application.getAppContext().getString(R.string.error_value_range)+"("+minValue+","+maxValue+")",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogTag= getArguments().getString("tag", "Unknown");
        valueKey = dialogTag+"_value";

        // Missing int arguments default to 0 and missing strings to "Unknown".
        oldValue = getArguments().getInt("oldValue", 0);
        final boolean warnAtMax = getArguments().getBoolean("error", false);
        maxValue = getArguments().getInt("maxValue", 0);
        minValue = getArguments().getInt("minValue", 0);
        reversed = getArguments().getBoolean(reverseKey,false);
        String units = getArguments().getString("units", "Unknown");

        // Width of the range. For example min 10 and max 100 gives 90, and min -50 and max 50
        // gives 100.
        valueRange = maxValue - minValue;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_setting, null);
        builder.setView(view);

        TextView infoText = view.findViewById(R.id.dialog_info);
        infoText.setText(units);

        RelativeLayout seekBarlayout = view.findViewById(R.id.layout_text_seekbar);
        final TextView maxValueText = view.findViewById(R.id.dialog_text_max_value);
        final TextView errorText = view.findViewById(R.id.dialog_text_error);
        TextView minValueText = view.findViewById(R.id.dialog_text_min_value);
        // убрать авто форматирование
        if (reversed) {
            // The U+200E left-to-right mark before each number keeps a value such as -50 shown
            // with its sign ahead of the digits in right-to-left layouts.
            minValueText.setText('\u200E' + String.valueOf(minValue));
            maxValueText.setText('\u200E' + String.valueOf(maxValue));
        }
        else {
            minValueText.setText('\u200E' + String.valueOf(minValue));
            maxValueText.setText('\u200E' + String.valueOf(maxValue));
        }

        final TextView currentValueText = view.findViewById(R.id.dialog_text_current_value);
        currentValueText.setText('\u200E'+String.valueOf(oldValue));
        SeekBar seekBar = view.findViewById(R.id.dialog_seekbar);
        final EditText editText = view.findViewById(R.id.fragment_setting_edittext);

        if (valueRange > editTextThreshold) {
            seekBar.setVisibility(View.GONE);
            seekBarlayout.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            // The field starts with the old value, with the cursor placed after its last digit.
            currentValue = oldValue;
            editText.setText(String.valueOf(currentValue));
            editText.setSelection(String.valueOf(currentValue).length());
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty text, or text that is no number yet such as a lone minus sign, counts
                    // as 0.
                    try {
                        // Text too long for an int, such as "99999999999", also throws
                        // NumberFormatException and so gives 0.
                        currentValue = editText.getText().toString().length() > 0 ? Integer.parseInt(editText.getText().toString()) : 0;
                    } catch (NumberFormatException e) {
                        currentValue = 0;
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the keyboard's send action submits, using the same inclusive range
                    // check as the OK button. It returns true in that case so the action is
                    // consumed, and false for any other action.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        if (currentValue <= maxValue && currentValue >= minValue) {
                            Intent intent = new Intent();
                            intent.putExtra(valueKey, currentValue);
                            intent.putExtra(reverseKey, reversed);
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                            dismiss();
                        } else Toast.makeText(getContext(),Application.getAppContext().getString(R.string.error_value_range)+"("+minValue+","+maxValue+")",Toast.LENGTH_SHORT).show();
                        handled = true;
                    }
                    return handled;
                }
            });
        } else {
            if (minValue < 0) invertProgress = true;
            seekBar.setVisibility(View.VISIBLE);
            seekBarlayout.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            // The seek bar runs from 0 to valueRange, so progress p means minValue + p.
            seekBar.setMax(valueRange);
            // For a non-negative minimum the start is oldValue - minValue: min 10, max 100 and old
            // value 40 give range 90 and progress 30. With a negative minimum the start is
            // valueRange minus the absolute old value.
            seekBar.setProgress(invertProgress ? valueRange - Math.abs(oldValue) : oldValue - minValue);
            currentValue = oldValue;
            // With warnAtMax, the error text is visible exactly while the value equals the
            // maximum; without it, the error text's visibility is left untouched.
            if (warnAtMax)
                if (currentValue == maxValue) {
                    errorText.setVisibility(View.VISIBLE);
                } else errorText.setVisibility(View.GONE);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 30 with minimum 10 gives 40, and the shown value is refreshed on
                    // every change.
                    currentValue = minValue+progress;
                    if (warnAtMax) {
                        errorText.setVisibility(currentValue == maxValue ? View.VISIBLE : View.GONE);
                    }
                    currentValueText.setText('\u200E'+String.valueOf(currentValue));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // When dragging stops, repeats the same warning and label update from the
                    // value the last progress change left.
                    if (warnAtMax) {
                        errorText.setVisibility(currentValue == maxValue ? View.VISIBLE : View.GONE);
                    }
                    currentValueText.setText('\u200E'+String.valueOf(currentValue));
                }
            });
        }

        builder.setTitle(dialogTag);
        builder.setIcon(R.drawable.ic_settings);

        // This listener does nothing; setting it makes the OK button exist, so that onStart can
        // attach the checking handler.
        builder.setPositiveButton(Application.getAppContext().getString(R.string.text_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNegativeButton(Application.getAppContext().getString(R.string.text_button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel only closes the dialog; unlike OK, it sends no result to the target
                // fragment.
                dismiss();
            }
        });
        return builder.create();
    }


    @Subscribe
    public void receivedCOMUpdate(ServiceUpdateEvent event) {
        // Either action closes the dialog; others are ignored.
        switch (event.getAction()) {
            case "gat_disconnected":
            case "gat_connected":
                dismiss();
                break;
        }
    }
}
