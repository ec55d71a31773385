/*
 * Base screen for activities that work with the Bluetooth control service: it holds the bound
 * BluetoothControlService and answers the IServiceHandler calls by delegating to it, with fixed
 * fallbacks when no service is bound. The service connection fills service and bound, then calls
 * onServiceBound for subclasses. onCreate checks for BLE, sets up the window, adapter and session
 * manager, and restores Icepick state. The activity listens on EventBus only between onResume and
 * onPause, and unbinds in onDestroy.
 */
package ru.melritra.PandectBT.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import icepick.Icepick;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.SessionDevice;
import ru.melritra.PandectBT.DTO.UpdateFile;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.IServiceHandler;
import ru.melritra.PandectBT.helper.LocaleManager;
import ru.melritra.PandectBT.helper.SessionManager;
import ru.melritra.PandectBT.helper.busEventClass.ReceiveDateEvent;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.service.ble.BluetoothControlService;
import ru.melritra.PandectBT.service.ble.BluetoothServiceBinder;

public abstract class AbstractSupportBluetoothServiceActivity extends AppCompatActivity implements IServiceHandler {

    protected boolean connected;

    protected SessionManager sessionManager;

    protected SessionDevice sessionDevice;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    protected BluetoothAdapter bluetoothAdapter;

    protected BluetoothControlService service;

    /**
     * Set only when a binder arrives; it decides whether unbindControlService calls unbindService.
     */
    protected boolean bound = false;

    protected abstract int getLayoutResId();

    protected final ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            BluetoothServiceBinder serviceBinder = (BluetoothServiceBinder) binder;
            if (serviceBinder != null) {
                AbstractSupportBluetoothServiceActivity.this.service = serviceBinder.getService();
                AbstractSupportBluetoothServiceActivity.this.bound = true;
                AbstractSupportBluetoothServiceActivity.this.onServiceBound();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // bound stays true, so unbindControlService still unbinds after the service drops.
            AbstractSupportBluetoothServiceActivity.this.service = null;
        }
    };

    protected void onServiceBound() {
    }

    protected void onInit(Bundle savedInstanceState) {
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.service != null ? this.service.getConnectedDevice() : null;
    }

    /**
     * ButterKnife binds views each time the content view changes, so toolbar is looked up after
     * setContentView and is null on layouts without R.id.toolbar.
     */
    public void onContentChanged() {
        super.onContentChanged();
        ButterKnife.bind(this);
    }

    /**
     * Every resource lookup of this activity goes through the context returned by
     * LocaleManager.wrapContext.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.getInstance().wrapContext(newBase));
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without BLE the activity shows a toast, opens the home screen and returns early, so
        // bluetoothAdapter and sessionManager stay null.
        if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            Toast.makeText(this, "BLE Not Supported", Toast.LENGTH_SHORT).show();
            goHome();
            return;
        }
        if (Application.getSettingManager().isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // "bluetooth" is the value of Context.BLUETOOTH_SERVICE.
        this.bluetoothAdapter = ((BluetoothManager) getSystemService("bluetooth")).getAdapter();
        this.sessionManager = Application.getSessionManager();
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    protected void setupToolbar(boolean showUpButton) {
        if (this.toolbar != null) {
            setSupportActionBar(this.toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(showUpButton);
            }
        }
    }

    /**
     * Application-wide resources take precedence; the activity's own resources are used only when
     * Application.getAppResources returns null.
     */
    public Resources getResources() {
        if (Application.getAppResources() != null) {
            return Application.getAppResources();
        }
        return super.getResources();
    }

    protected void onDestroy() {
        super.onDestroy();
        unbindControlService();
    }

    protected void unbindControlService() {
        if (this.bound) {
            getApplicationContext().unbindService(this.serviceConnection);
        }
    }

    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the pair balanced, since registering
        // a subscriber twice makes EventBus throw. The sticky ServiceUpdateEvent subscription
        // receives the last posted event as soon as the activity registers.
        EventBus.getDefault().register(this);
    }

    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void goHome() {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes only when request code 1 returns RESULT_CANCELED and Bluetooth is unavailable,
        // meaning there is no adapter or its state is STATE_OFF. Every other result goes to the
        // superclass.
        if ((requestCode == 1 && resultCode == RESULT_CANCELED && (this.bluetoothAdapter == null || this.bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF))) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void logout(boolean toHomeScreen) {
        // Logs out first, then goes to the home screen when toHomeScreen is true, or just closes
        // this screen otherwise.
        sessionManager.logout();
        if (toHomeScreen) goHome();
        else finish();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onServiceUpdateEvent(ServiceUpdateEvent event) {

    }

    @Override
    public void connect() {
        // Does nothing while no service is bound.
        if (this.service == null) return;
        this.service.userConnect();
    }

    @Override
    public int getImmobilizerState() {
        if (this.service == null) {
            // 0 means no bound service. It is also the loading-mode state.
            return 0;
        }
        return this.service.getImmobilizerState();
    }

    @Override
    public int getLinkState() {
        if (this.service == null) {
            // -1 marks that no service is bound and is distinct from the BluetoothProfile
            // connection states.
            return -1;
        }
        return this.service.getConnectionState();
    }

    @Override
    public boolean isReady() {
        // Ready requires both a bound service and notifications enabled on it.
        return this.service != null && this.service.isNotificationsEnabled();
    }

    @Override
    public List<BluetoothGattService> getServices() {
        // Returns null, not an empty list, while no service is bound.
        if (this.service == null) return null;
        return this.service.getDiscoveredServices();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedData(ReceiveDateEvent event) {

    }

    public void setUpdateFile(UpdateFile file) {
        // Without a bound service, the file is dropped and nothing is stored.
        if (this.service == null) return;
        this.service.setUpdateFile(file);
    }

    @Override
    public void sendData(byte device, byte[] data) {
    }

    public UpdateFile getUpdateFile() {
        if (this.service == null) return null;
        return this.service.getUpdateFile();
    }

    /**
     * Not assigned in this class, so it stays null unless a subclass sets it.
     */
    @Override
    public SessionDevice getSessionDevice() {
        return sessionDevice;
    }

    protected void updateConnectedState() {
        // Only the link state STATE_CONNECTED counts as connected.
        connected = getLinkState() == BluetoothProfile.STATE_CONNECTED;
    }
}
