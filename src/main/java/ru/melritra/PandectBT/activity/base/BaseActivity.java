/*
 * Shared base for logged-in screens. It keeps BluetoothControlService running and bound, and gates
 * outgoing commands behind the device's immobilizer state and a stored session PIN. onCreate
 * starts and binds the service only when a session exists. onServiceBound and onResume then
 * connect, open UpdateActivity when the state is 0, or post a "dev_state" event in state 1. The
 * EnterPinDialog callbacks reset the pinDialog guard. The update screen receives callAction,
 * updateFile and manufactureData, which subclasses fill in before it opens.
 */
package ru.melritra.PandectBT.activity.base;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.ManufactureData;
import ru.melritra.PandectBT.DTO.Message;
import ru.melritra.PandectBT.DTO.UpdateFile;
import ru.melritra.PandectBT.activity.AbstractSupportBluetoothServiceActivity;
import ru.melritra.PandectBT.activity.load.UpdateActivity;
import ru.melritra.PandectBT.dialog.EnterPinDialog;
import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.LocaleManager;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.helper.converter.MessageConverter;
import ru.melritra.PandectBT.service.ble.BluetoothControlService;

public abstract class BaseActivity extends AbstractSupportBluetoothServiceActivity implements EnterPinDialog.IPinListener {

    /**
     * Set by subclasses and put as extras on the UpdateActivity intent; null until a subclass
     * assigns it.
     */
    protected ManufactureData manufactureData;
    protected UpdateFile updateFile;
    /**
     * Non-null while a PIN prompt is open; sendData only opens a new prompt when this is null.
     */
    private EnterPinDialog pinDialog;
    /**
     * Tells UpdateActivity which path started the update, such as "internet" or "file_chooser" in
     * MainActivity; null means no path was chosen.
     */
    protected String callAction = null;

    private void startUpdateActivity() {

        // Each call builds a new intent from whatever callAction, updateFile and manufactureData
        // hold at that moment, along with the session's Bluetooth device.
        Intent intent = new Intent(getBaseContext(), UpdateActivity.class);
        intent.putExtra("call_action", callAction);
        intent.putExtra("file", updateFile);
        intent.putExtra("manufacture", manufactureData);
        intent.putExtra("", getBluetoothDevice());
        startActivity(intent);
    }

    @Override
    protected void unbindControlService() {
        super.unbindControlService();
        // The service is stopped only after logout, so while a session lasts it keeps running
        // after this screen unbinds.
        if (!sessionManager.isLoggedIn()) {
            stopService(new Intent(this, BluetoothControlService.class));
        }
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        // Connection state is refreshed before the code chooses between the update screen and the
        // "dev_state" post.
        updateConnectedState();
        // State 0 sends the user to the update screen. In state 1 with a ready link and a service
        // list present, subscribers are told to re-read the device state.
        if (isReady() && getImmobilizerState() == 0) {
            startUpdateActivity();
        } else {
            if (isReadyInNormalMode()) {
                EventBus.getDefault().post(new ServiceUpdateEvent("dev_state"));
            }
        }
    }

    protected boolean isReadyInNormalMode() {
        return getServices() != null && isReady() && getImmobilizerState() == 1;
    }

    /**
     * Commands go out only when the immobilizer state is 1; any other state sends nothing. With a
     * stored session value, the session bytes are combined with data into one message. Without
     * one, a PIN dialog is shown, and a non-null pinDialog blocks a second dialog until a listener
     * callback or a link change, which closes the dialog, clears it.
     */
    @Override
    public void sendData(byte code, byte[] data) {
        if (service == null) {
            return;
        }

        int immobilizerState = service.getImmobilizerState();
        // This lookup is keyed by the session manager's device address, and only whether it is
        // null is checked.
        String pinCode = sessionManager.getSessionValue(sessionManager.getDeviceAddress());
        if (immobilizerState == 1) {
            if (pinCode != null) {
                // The stored hex string becomes bytes and goes in front of data, so the payload is
                // the session bytes followed by the command's own bytes. With an empty data array,
                // the message carries the session bytes alone.
                byte[] session = HelpMethods.hexStringToBytes(sessionManager.getSessionValue(sessionDevice.getAddress()));
                Message m = MessageConverter.buildMessage(
                        code,
                        HelpMethods.concatBytes(
                                session,
                                data));
                service.sendMessage(m);
            } else if (pinDialog == null) {
                // The dialog gets the code and data so it can build the message itself; the result
                // comes back through onPinEntered tagged "caller_write_charact".
                pinDialog = EnterPinDialog.newInstance(this, "caller_write_charact",
                        code, data);
                pinDialog.show(getFragmentManager(), "Pin Code");
            }
        }
    }

    @Override
    public void onPinEntered(Message message, String caller) {
        // Cleared first, so a later sendData can prompt again even when the service is gone.
        pinDialog = null;
        if (service == null) {
            return;
        }
        // The caller tag picks the action. A plain write sends the message the dialog prepared. An
        // upgrade starts the transfer at chunk 0 when a file is selected. Unknown tags do nothing.
        if (caller.equals("caller_write_charact")) {
            service.sendMessage(message);
        } else if (caller.equals("caller_upgrade_file")) {
            if (service.getUpdateFile() != null) {
                service.sendFileChunk(0);
            } else {
                Toast.makeText(getApplicationContext(), "The upgrade file is not selected", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCancel() {
        // Cancelling also calls logout(true).
        pinDialog = null;
        logout(true);
    }

    @Override
    public void onInvalidLength() {
        // A PIN of the wrong length only drops the guard; unlike onCancel, no logout follows.
        pinDialog = null;
    }

    @Override
    protected void attachBaseContext(Context context) {
        LocaleManager localeManager = LocaleManager.getInstance();
        super.attachBaseContext(localeManager.wrapContext(context));
    }

    @Override
    public Resources getResources() {
        return Application.getAppResources() != null ? Application.getAppResources() : super.getResources();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session nothing is set up here: no layout, no service start or bind, and no
        // onInit.
        if (sessionManager.isLoggedIn()) {
            setContentView(getLayoutResId());

            sessionDevice = sessionManager.getSessionDevice();
            // The service is started as well as bound, so it outlives this activity's binding. The
            // running check avoids a second start request.
            if (!HelpMethods.isServiceRunning(BluetoothControlService.class, getBaseContext())) {
                startService(new Intent(this, BluetoothControlService.class));
            }

            Intent serviceIntent = new Intent(getApplicationContext(), BluetoothControlService.class);
            // The binding is made through the application context and its success is kept in
            // bound. The connection arrives later, so service may still be null when onInit runs.
            bound = getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            // Runs after the layout is set and sessionDevice is read, so subclasses can use both
            // but must not assume the service is connected yet.
            onInit(savedInstanceState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sessionManager.isLoggedIn()) {
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently enabled,
                // fire an intent to display a dialog asking the user to grant permission to enable it.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                // Not connected: connect() is called. Connected, ready and in state 0: the
                // update screen opens.
                updateConnectedState();
                // BLUETOOTH is ENABLED
                if (!connected) {
                    connect();
                } else if (isReady() && getImmobilizerState() == 0) {
                    startUpdateActivity();
                }
            }
        } else {
            sessionManager.logout();
        }
    }

    /**
     * "log_off" always opens UpdateActivity. For "dev_state", -1 logs out and 0 opens
     * UpdateActivity; other states do nothing. A link change forgets the PIN dialog, which closes
     * itself on it. "com_port" warns only on a non-zero status.
     */
    @Override
    public void onServiceUpdateEvent(ServiceUpdateEvent event) {
        // Every event refreshes connection state first, whatever its action.
        updateConnectedState();
        String key = event.getAction();
        switch (key) {
            case "log_off":
                startUpdateActivity();
                break;
            case "dev_state":

                switch (getImmobilizerState()) {
                    case -1:
                        sessionManager.logout();
                        break;
                    case 0:
                        startUpdateActivity();
                        break;
                }
                break;
            case "gat_connected":
            case "gat_disconnected":
                pinDialog = null;
                break;
            case "com_port":
                if (event.getStatus() != 0) {
                    Toast.makeText(Application.getAppContext(), "Com-Port Descriptor was not set", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
