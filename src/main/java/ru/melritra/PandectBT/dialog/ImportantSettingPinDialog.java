/*
 * Asks the user for a four-character PIN before a protected setting command is sent, and reports
 * the outcome to an ISecureListener. newInstance puts the title, command byte and payload into the
 * fragment arguments and keeps the listener in a field; onCreateDialog reads the values back and
 * builds an AlertDialog with a PIN field. The PIN is checked the same way from the OK button,
 * which is wired in onStart, and from the keyboard's send action: it is compared with the session
 * value stored for the current device address. Back and outside touches do not close the dialog,
 * and a connection event arriving on EventBus while it is resumed closes it.
 */
package ru.melritra.PandectBT.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;

public class ImportantSettingPinDialog extends DialogFragment {
    /**
     * Gets one of onPinConfirmed, onPinIncorrect or onCancelled each time the dialog is closed by
     * a button or the send key; closing on a connection event calls none of them.
     */
    private ISecureListener secureListener;
    private EditText pinEditText;
    /**
     * A PIN of any other length gets a toast and leaves the dialog open; only a PIN of exactly
     * this length is compared.
     */
    private int pinLength = 4;

    /**
     * Handed back unchanged to onPinConfirmed, together with data, so the caller can go on with
     * the command the PIN guarded.
     */
    private byte command;
    private byte[] data;
    private String title;

    public static ImportantSettingPinDialog newInstance(ISecureListener listener, String title, byte command, byte[] data){
        ImportantSettingPinDialog dialog = new ImportantSettingPinDialog();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putByte("cmd", command);
        bundle.putByteArray("data", data);

        // The listener goes into a field; only the three plain values go into the bundle.
        dialog.setListener(listener);
        dialog.setArguments(bundle);

        return dialog;
    }

    public void setListener(ISecureListener secureListener) {
        this.secureListener = secureListener;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume(). EventBus throws if the same object is registered
        // twice, so each register needs exactly one matching unregister.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so connection events close the dialog only while it is in
        // the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to be shown as soon as the window appears, so the PIN can be
        // typed straight away.
        getDialog().getWindow().setSoftInputMode(WindowManager
                .LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();

        if(d != null) {
            // Setting the button's click listener here, after the AlertDialog has been shown,
            // replaces the handler that would close the dialog on any positive click, so a
            // wrong-length PIN can leave it open. getButton returns null before the dialog is
            // shown, so this cannot be done in onCreateDialog.
            d.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String pin = pinEditText.getText().toString();

                    if(pin.length() == pinLength) {
                        // The expected PIN is the session value keyed by the current device
                        // address. If none is stored, realPin is null and the entry counts as
                        // incorrect. Example: with "1234" stored, typing "1234" calls
                        // onPinConfirmed and typing "1243" calls onPinIncorrect.
                        final String realPin = Application.getSessionManager().getSessionValue(Application.getSessionManager().getDeviceAddress());
                        // Успешное подтверждение ПИН-кода.
                        if (realPin != null && pin.equals(realPin)) {
                            // Пользователь ввёл нужное значение.
                            secureListener.onPinConfirmed(command, data);
                        } else
                            // Пользователь ошибся в ПИН-коде.
                            secureListener.onPinIncorrect();

                        // Closes after either outcome, so after a wrong PIN the listener decides
                        // whether to ask again.
                        dismiss();

                    } else
                        Toast.makeText(Application.getAppContext(),
                                Application.getAppContext().getString(R.string.error_pincod_length),
                                Toast.LENGTH_LONG
                        ).show();
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These are the arguments written by newInstance. If the fragment was created without
        // them, getArguments() returns null and this line throws.
        command = getArguments().getByte("cmd");
        data = getArguments().getByteArray("data");
        title = getArguments().getString("title");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_imp_set, null);

        builder.setView(view);
        // Set on the fragment rather than on the builder because DialogFragment applies its own
        // cancelable flag to the dialog it shows.
        setCancelable(false);

        pinEditText = view.findViewById(R.id.editText_Pwd);
        ((TextView) view.findViewById(R.id.text_secure_setting)).setText(title);

        pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is handled; for any other action the method returns false,
                // so the default editor handling runs.
                if(actionId == EditorInfo.IME_ACTION_SEND){
                    String pin = pinEditText.getText().toString();

                    if(pin.length() == pinLength) {
                        final String realPin = Application.getSessionManager().getSessionValue(Application.getSessionManager().getDeviceAddress());
                        // Успешное подтверждение ПИН-кода.
                        if (pin.equals(realPin))
                            secureListener.onPinConfirmed(command, data);
                        else
                            // Пользователь ошибся в ПИН-коде.
                            secureListener.onPinIncorrect();

                        dismiss();

                    } else
                        Toast.makeText(Application.getAppContext(),
                                Application.getAppContext().getString(R.string.error_pincod_length),
                                Toast.LENGTH_LONG
                        ).show();

                    // Returns true even when the length is wrong, so the send action is consumed
                    // and the default editor handling does not also run.
                    return true;
                }

                return false;
            }
        });

        builder.setTitle(Application.getAppContext().getString(R.string.setting_title_attention));
        builder.setIcon(R.drawable.icon_warning);

        // The empty listener is only there so the button is shown. Clicks on it go to the listener
        // set in onStart().
        builder.setPositiveButton(Application.getAppContext().getString(R.string.text_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        );

        builder.setNegativeButton(Application.getAppContext().getString(R.string.text_button_cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The listener is told first, and then the dialog closes.
                        secureListener.onCancelled();
                        dismiss();
                    }
                }
        );

        return builder.create();
    }

    @Subscribe
    public void receivedCOMUpdate(ServiceUpdateEvent event)
    {
        // The action must match these strings exactly, and a null action throws
        // NullPointerException in the String switch. Either connection change calls dismiss();
        // every other action is ignored.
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

    public interface ISecureListener{
        void onPinConfirmed(byte command, byte[] data);
        void onPinIncorrect();
        void onCancelled();
    }
}
