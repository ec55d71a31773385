/*
 * Asks for a PIN of pinLength characters. When the length matches, it stores the PIN for the
 * current device address and hands the listener a Message that MessageConverter builds from the
 * command byte and the PIN bytes followed by the extra data. It extends the platform
 * android.app.DialogFragment, not the AndroidX class. newInstance puts caller, command and data in
 * the arguments and sets the listener field, and onCreateDialog restores them. onStart takes over
 * the positive button, and the IME send action runs the same path.
 */
package ru.melritra.PandectBT.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.Message;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.helper.converter.MessageConverter;

public class EnterPinDialog extends DialogFragment {
    /**
     * Static, so it holds the caller of the most recently created dialog and is shared by all
     * instances; each onCreateDialog overwrites it from the arguments.
     */
    public static String caller;
    private EditText pinField;
    /**
     * Required PIN length; both submit paths compare the typed text's length with it.
     */
    private int pinLength = 4;
    private IPinListener listener;
    private byte cmd;
    private byte[] data;

    public static EnterPinDialog newInstance(IPinListener listener, String caller, byte cmd, byte [] data) {
        EnterPinDialog dialogFragment = new EnterPinDialog();
        Bundle bundle = new Bundle();
		bundle.putString("caller", caller);
		bundle.putByte("cmd", cmd);
		bundle.putByteArray("data", data);
        // The listener is kept only in a field. The bundle carries just caller, cmd and data; a
        // re-created dialog takes its activity as the listener.
        dialogFragment.setListener(listener);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    public void setListener(IPinListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        );
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        cmd = getArguments().getByte("cmd");
        caller = getArguments().getString("caller");
        data = getArguments().getByteArray("data");
        // After re-creation the field is null, so the activity is cast to IPinListener; an
        // activity that does not implement it makes this throw ClassCastException.
        if (listener == null) listener = (IPinListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_pin, null);
        builder.setView(v);

        // Back presses and outside touches no longer close the dialog, which leaves the cancel
        // button as the only path that reports onCancel.
        setCancelable(false);

        pinField = v.findViewById(R.id.editText_Pwd);

        pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the send action is consumed; other actions keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String pwd = pinField.getText().toString();

                    // The PIN is saved before the listener is notified, so the listener can
                    // already read it for the current device. In the payload the PIN bytes come
                    // first, then data.
                    if (pwd.length() == pinLength) {
                        Application.getSessionManager().saveValue(Application.getSessionManager().getDeviceAddress(), pwd);

                        listener.onPinEntered(MessageConverter.buildMessage(cmd, HelpMethods.concatBytes(HelpMethods.hexStringToBytes(pwd), data)), caller);
                        dismiss();
                    } else {
                        Toast.makeText(Application.getAppContext(), Application.getAppContext().getString(R.string.error_pincod_length), Toast.LENGTH_LONG).show();
                        // The dialog stays open after a wrong length, and both the user and the
                        // listener are told.
                        listener.onInvalidLength();
                    }

                    handled = true;
                }
                return handled;
            }
        });

        builder.setTitle(Application.getAppContext().getString(R.string.setting_enter_pin));
        builder.setIcon(R.drawable.ic_lock)

                .setPositiveButton(Application.getAppContext().getString(R.string.text_button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Empty to override it later
                            }
                        }).

                setNegativeButton(Application.getAppContext().getString(R.string.text_button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener is told before the dialog closes.
                                listener.onCancel();
                                dismiss();
                            }
                        });

        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume keep the subscription limited to the
        // resumed state and must stay paired.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            // Setting the listener on the Button replaces AlertDialog's own handler, which would
            // dismiss after any click, so a wrong length leaves the dialog open. The button is
            // available only after super.onStart has shown the dialog.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pwd = pinField.getText().toString();

                    // Follows the same steps as the IME send handler in onCreateDialog, so a
                    // change to one must be repeated in the other.
                    if (pwd.length() == pinLength) {
                        Application.getSessionManager().saveValue(Application.getSessionManager().getDeviceAddress(), pwd);

                        listener.onPinEntered(MessageConverter.buildMessage(cmd, HelpMethods.concatBytes(HelpMethods.hexStringToBytes(pwd), data)), caller);
                        dismiss();

                    } else {
                        Toast.makeText(Application.getAppContext(), Application.getAppContext().getString(R.string.error_pincod_length), Toast.LENGTH_LONG).show();
                        listener.onInvalidLength();
                    }
                }
            });
        }
    }

    @Subscribe
    public void receivedCOMUpdate(ServiceUpdateEvent event) {
        // A connect or disconnect dismisses the dialog without calling any listener method.
        switch (event.getAction()) {
            case "gat_connected":
            case "gat_disconnected":
                dismiss();
                break;
        }
    }

    /**
     * Implemented by whoever shows the dialog, or by its activity after re-creation. onPinEntered
     * receives the built message and the caller string, onInvalidLength follows a wrong-length
     * submission, and onCancel follows the cancel button.
     */
    public interface IPinListener {
		void onPinEntered(Message message, String caller);
		void onInvalidLength();
		void onCancel();
	}
}
