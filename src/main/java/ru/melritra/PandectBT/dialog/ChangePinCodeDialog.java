/*
 * Collects the old PIN, a new PIN and its confirmation, checks them and hands the pair to the
 * target fragment. onCreateDialog inflates the three fields and gives the positive button a
 * listener that does nothing. onStart runs after the dialog is shown and replaces that button's
 * click handler, so a failed check leaves the dialog open. The IME send action on the confirmation
 * field runs the same checks. A result goes to getTargetFragment().onActivityResult with
 * RESULT_OK, so the caller must set a target fragment and request code first.
 */
package ru.melritra.PandectBT.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;

public class ChangePinCodeDialog extends DialogFragment {
    /**
     * Extra keys for the accepted old and new PINs in the result Intent; the receiving fragment
     * must read the same strings.
     */
    public static String OLD_PIN_KEY = "old pin";
    public static String NEW_PIN_KEY = "new pin";
    /**
     * Assigned in onCreateDialog and read by the click and editor listeners, so those listeners
     * work only after the dialog has been created.
     */
    private EditText oldPinField, newPinField, confirmPinField;

    public static ChangePinCodeDialog newInstance(String tag) {
        ChangePinCodeDialog dialog = new ChangePinCodeDialog();
        Bundle args = new Bundle();
        args.putString("TAG", tag);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Asks for the soft keyboard to appear when the dialog window gets focus, so typing can
        // start at once.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog; in that case no listener
        // is installed.
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            // The button exists only after super.onStart has shown the dialog, so fetching it in
            // onCreateDialog would give null.
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            // Setting the listener on the Button itself replaces AlertDialog's own handler, which
            // would close the dialog after any click. Here only the success branch calls dismiss.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String oldPassword = oldPinField.getText().toString();
                    String newPassword = newPinField.getText().toString();
                    String confPassword = confirmPinField.getText().toString();

                    // Checks run in this order: all three fields must be exactly four characters,
                    // then the new PIN must equal the confirmation, then it must differ from the
                    // old PIN. For example, old 1234, new 5678 and confirmation 567 show the
                    // length toast. Confirmation 5679 shows the mismatch toast. Old 5678 with new
                    // and confirmation 5678 shows the equals toast.
                    if (oldPassword.length() == 4 && newPassword.length() == 4 && confPassword.length() == 4) {
                        if (!newPassword.equals(confPassword)) {
                            Toast.makeText(getContext(), Application.getAppContext().getString(R.string.error_not_equals_pincods), Toast.LENGTH_SHORT).show();
                        } else if (newPassword.equals(oldPassword)) {
                            Toast.makeText(getContext(), Application.getAppContext().getString(R.string.error_equals_pincods), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra(OLD_PIN_KEY, oldPassword);
                            intent.putExtra(NEW_PIN_KEY, newPassword);

                            // Delivers the result straight to the target fragment;
                            // getTargetFragment returns null when none was set, and this call
                            // would then throw.
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                            dismiss();
                        }
                    } else {
                        Toast.makeText(Application.getAppContext(), Application.getAppContext().getString(R.string.error_pincod_length), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_change_pin, null);
        builder.setView(v);

        oldPinField = v.findViewById(R.id.editText_old_password);
        newPinField = v.findViewById(R.id.editText_new_password);
        confirmPinField = v.findViewById(R.id.editText_conf_password);

        confirmPinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // The send action is consumed even when a check fails; any other action returns
                // false and keeps its default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String oldPassword = oldPinField.getText().toString();
                    String newPassword = newPinField.getText().toString();
                    String confPassword = confirmPinField.getText().toString();

                    // Uses the same checks and result delivery as the positive button handler in
                    // onStart, so a change to one must be repeated in the other.
                    if (oldPassword.length() == 4 && newPassword.length() == 4 && confPassword.length() == 4) {
                        if (!newPassword.equals(confPassword)) {
                            Toast.makeText(getContext(), Application.getAppContext().getString(R.string.error_not_equals_pincods), Toast.LENGTH_SHORT).show();
                        } else if (newPassword.equals(oldPassword)) {
                            Toast.makeText(getContext(), Application.getAppContext().getString(R.string.error_equals_pincods), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra(OLD_PIN_KEY, oldPassword);
                            intent.putExtra(NEW_PIN_KEY, newPassword);

                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                            dismiss();
                        }
                    } else {
                        Toast.makeText(Application.getAppContext(), Application.getAppContext().getString(R.string.error_pincod_length), Toast.LENGTH_LONG).show();
                    }

                    handled = true;
                }
                return handled;
            }
        });

        builder.setTitle(Application.getAppContext().getString(R.string.setting_change_pin));
        // The empty positive listener still makes AlertDialog create the button, which onStart
        // then takes over.
        builder.setIcon(R.drawable.ic_lock)

                .setPositiveButton(Application.getAppContext().getString(R.string.text_button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).

                setNegativeButton(Application.getAppContext().getString(R.string.text_button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling closes the dialog without calling onActivityResult,
                                // so the target receives nothing.
                                dismiss();
                            }
                        });

        return builder.create();
    }

    @Subscribe
    public void receivedCOMUpdate(ServiceUpdateEvent event) {
        // Either connection action dismisses the dialog and discards whatever has been typed.
        switch (event.getAction()) {
            case "gat_connected":
            case "gat_disconnected":
                dismiss();
                break;
        }
    }
}
