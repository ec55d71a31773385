/*
 * Sets up the Android side that the other tests rely on: an enabled BLE adapter with location
 * permissions granted, a FakeImmobilizer installed on that adapter, BluetoothControlService
 * started and bindable, and a logged-in MainActivity. connectedMain depends on its order: login,
 * then the service, then the activity. It idles the main looper between steps so that posted work
 * finishes before the next step begins.
 */
package ru.melritra.PandectBT;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import ru.melritra.PandectBT.activity.base.MainActivity;
import ru.melritra.PandectBT.service.ble.BluetoothControlService;
import ru.melritra.PandectBT.stub.FakeImmobilizer;

/** The host's part under Robolectric: BLE present and on, permissions granted, the service run and bound as Android would. */
public final class Host {
    /**
     * Every test uses this address and name both for the installed device and for session logins,
     * so the logged-in device is the installed one.
     */
    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    public static final String NAME = "Immo";

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter adapter() {
        android.app.Application app = app();
        // The feature flag and permissions are set before the adapter is fetched and enabled, so
        // code that checks any of them goes ahead.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    public static FakeImmobilizer device() {
        // The call runs adapter() first, so a test that starts with device() still gets BLE,
        // permissions and an enabled adapter.
        return FakeImmobilizer.install(adapter(), ADDRESS, NAME);
    }

    /** Starts the service the way Android does after startService, and makes bindService hand out its binder. */
    public static ServiceController<BluetoothControlService> service() {
        ServiceController<BluetoothControlService> controller = Robolectric.buildService(BluetoothControlService.class).create();
        // Registering this instance's own binder makes a later bindService from MainActivity
        // connect to the same service that startCommand ran on.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BluetoothControlService.class), controller.get().onBind(null));
        controller.startCommand(0, 1);
        return controller;
    }

    /** A logged-in start: the service connects to the stand-in, MainActivity binds it. */
    public static ActivityController<MainActivity> connectedMain() {
        // Login comes before the activity is built; SearchTest.start shows that a logged-out
        // MainActivity sends the user to the search screen instead.
        Application.getSessionManager().login(ADDRESS, NAME);
        service();
        // This lets the service finish connecting before MainActivity binds to it.
        idle();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /** The bus is a static singleton that would outlive each test's screens and service. */
    public static void freshBus() {
        // With this field null, EventBus.getDefault builds a new bus on its next call.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    public static void idle() {
        // Advances the paused main looper by 300 ms and runs the tasks posted within that window,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
