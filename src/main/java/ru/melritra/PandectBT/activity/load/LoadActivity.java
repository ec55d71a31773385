/*
 * Base for screens that work with one Bluetooth device through BluetoothControlService. onCreate
 * takes the device from the logged-in session or the launching intent, reads the call action,
 * update file and manufacture data from extras, starts the service if it is not running, binds to
 * it, and only then calls onInit. onResume asks for Bluetooth to be enabled, or connects when not
 * connected. onServiceBound and service events close the screen on a log-off or when the
 * immobilizer state reads 1. sendData and startFileTransfer act only while the service is bound
 * and reports immobilizer state 0.
 */
package ru.melritra.PandectBT.activity.load;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.ManufactureData;
import ru.melritra.PandectBT.DTO.Message;
import ru.melritra.PandectBT.DTO.SessionDevice;
import ru.melritra.PandectBT.DTO.UpdateFile;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.activity.AbstractSupportBluetoothServiceActivity;
import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.helper.converter.MessageConverter;
import ru.melritra.PandectBT.service.ble.BluetoothControlService;

public abstract class LoadActivity extends AbstractSupportBluetoothServiceActivity {

    protected UpdateFile updateFile;
    protected ManufactureData manufactureData;
    protected String callAction;

    @Override
    protected void unbindControlService() {
        super.unbindControlService();
        // The service is stopped on unbind only when no session is logged in, so a logged-in
        // session keeps it running across screens.
        if (!sessionManager.isLoggedIn()) {
            Intent intent = new Intent(this, BluetoothControlService.class);
            this.stopService(intent);
        }
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        updateConnectedState();
        // If already connected at bind time, a device that is not ready with immobilizer state 1
        // ends the screen; otherwise a dev_state event is posted so bus subscribers re-read the
        // device state.
        if (connected) {
            if (!isReady()) {
                if (getImmobilizerState() == 1) {
                    Log.d("Logout","5");

                    finish();
                    return;
                }
            }
            EventBus.getDefault().post(new ServiceUpdateEvent("dev_state"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BluetoothDevice selectedDevice = getIntent().getParcelableExtra("");

        // A logged-in session takes precedence over the device passed in the intent, and the
        // intent's device is used only if it has an address.
        if (sessionManager.isLoggedIn()) {
            sessionDevice = sessionManager.getSessionDevice();
        } else {
            if (selectedDevice != null &&
                    selectedDevice.getAddress() != null) {
                sessionDevice = new SessionDevice(selectedDevice.getName(),
                        selectedDevice.getAddress());
            }
        }

        // Without a device nothing is set up (no layout and no service), and onResume then
        // finishes the activity.
        if (sessionDevice != null) {

            setContentView(getLayoutResId());

            // The device is replaced with a new SessionDevice of the same name and address, so
            // this activity holds its own object rather than the one from the session manager.
            sessionDevice = new SessionDevice(
                    sessionDevice.getName(),
                    sessionDevice.getAddress());

            callAction = getIntent().getStringExtra("call_action");
            updateFile = (UpdateFile) getIntent().getSerializableExtra("file");
            setUpdateFile(updateFile);
            manufactureData = (ManufactureData) getIntent().getSerializableExtra("manufacture");

            // Starting the service passes the device address under the service's TAG key; the bind
            // below is made whether or not it was already running.
            if (!HelpMethods.isServiceRunning(BluetoothControlService.class, getBaseContext()))
                this.startService(new Intent(this, BluetoothControlService.class)
                        .putExtra(BluetoothControlService.TAG, sessionDevice.getAddress()));

            Intent gattAdapterIntent = new Intent(getApplicationContext(), BluetoothControlService.class);

            // bound records whether bindService succeeded, using the application context rather
            // than the activity.
            bound = getApplicationContext().bindService(gattAdapterIntent, serviceConnection, BIND_AUTO_CREATE);

            // onInit runs only after the bind is requested, and only when a device was found.
            onInit(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (sessionDevice != null) {
            // If the adapter is missing or off, the user is asked to enable it and the connection
            // check is skipped until a later resume.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, 1);
            } else {
                updateConnectedState();
                if (connected) {
                    // While connected, the screen closes only when the device is ready and the
                    // immobilizer state is 1.
                    if (isReady()) {
                        if (getImmobilizerState() == 1) {
                            Log.d("Logout","1");
                            finish();
                            return;
                        }
                    }

                } else {
                    connect();
                }
            }
        }else{
            Log.d("Logout","2");
            finish();
        }
    }

    public void startFileTransfer() {
        if (service == null)
            return;
        // Any immobilizer state other than 0 stops the transfer without notice.
        if (service.getImmobilizerState() != 0)
            return;
        // Stores a default session value for the address when none exists, as sendData does,
        // before the first chunk is requested.
        if (sessionManager.getSessionValue(sessionDevice.getAddress()) == null) {
            sessionManager.saveValue(sessionDevice.getAddress(), "0000");
        }
        service.sendFileChunk(0);
    }

    @Override
    public void sendData(byte command, byte[] payload) {
        if (service == null)
            return;
        if (service.getImmobilizerState() != 0)
            return;

        // The session value must exist before it is converted, so a default is stored for a new
        // address.
        if (sessionManager.getSessionValue(sessionDevice.getAddress()) == null) {
            sessionManager.saveValue(sessionDevice.getAddress(), "0000");
        }

        // The message payload is the session value converted by hexStringToBytes followed by the
        // caller's payload, built with the given command byte.
        Message message = MessageConverter.buildMessage(command, HelpMethods.concatBytes(HelpMethods.hexStringToBytes(sessionManager.getSessionValue(sessionDevice.getAddress())), payload));
        service.sendMessage(message);
    }


    @Override
    public void onServiceUpdateEvent(ServiceUpdateEvent event) {
        // The connection state is refreshed before any case reads it.
        updateConnectedState();
        switch (event.getAction()) {
            case "com_port":
                // Status 0 returns without a toast; any other status shows the descriptor message.
                if (event.getStatus() == 0) return;
                Toast.makeText(Application.getAppContext(), "Com-Port Descriptor was not set", Toast.LENGTH_SHORT).show();
                    break;
            case "log_off":
                Log.d("Logout","3");
                finish();
                break;

            case "dev_state":
                // Finishes only when the immobilizer state is 1.
                if (getImmobilizerState() != 1)
                    return;

                Log.d("Logout","4");
                finish();
                break;

            case "file_form_error":
                // A format error drops the held update file and shows the matching error text.
                updateFile = null;
                Toast.makeText(getBaseContext(), R.string.text_title_error_file_format, Toast.LENGTH_SHORT).show();
                break;

            case "file_comp_error":
                // A compatibility error also drops the held update file, with its own error text.
                updateFile = null;
                Toast.makeText(getBaseContext(), R.string.text_title_error_file_compatible, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }
}
