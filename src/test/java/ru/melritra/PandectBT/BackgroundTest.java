/*
 * Robolectric tests for behaviour away from normal screen use: starting the service after boot,
 * the PIN timeout when a screen comes back, the crash handler, and the keep-screen-on setting.
 * Host supplies the app, the fake device and a looper idle step. idleFor moves the main looper
 * clock forward, so time-based rules are tested without waiting.
 */
package ru.melritra.PandectBT;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.melritra.PandectBT.activity.base.MainActivity;
import ru.melritra.PandectBT.activity.base.SettingsActivity;
import ru.melritra.PandectBT.activity.search.ActivityConnect;
import ru.melritra.PandectBT.helper.ExceptionHandler;
import ru.melritra.PandectBT.helper.SessionManager;
import ru.melritra.PandectBT.service.ble.BluetoothControlService;
import ru.melritra.PandectBT.stub.FakeImmobilizer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private static final Duration TEN_MINUTES = Duration.ofMinutes(10);

    /**
     * Returns the service the boot receiver started, or null when none was.
     */
    private static Intent bootCompleted() {
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        return shadowOf(Host.app()).getNextStartedService();
    }

    private static String notificationTitle() {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // The newest notification; the tests rely on at least one having been posted.
        return all.get(all.size() - 1).extras.getString(Notification.EXTRA_TITLE);
    }

    private static void idleFor(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private static void requirePin(boolean on) {
        // commit writes at once, so the setting is in place before the next step reads it.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("req_pin", on).commit();
    }

    @Test
    public void bootWithSessionStartsTheServiceWhichConnectsAndNotifies() {
        FakeImmobilizer device = Host.device();
        // Logged in before the boot broadcast, so the receiver finds a session.
        Application.getSessionManager().login(Host.ADDRESS, Host.NAME);
        Intent started = bootCompleted();
        assertEquals(BluetoothControlService.class.getName(), started.getComponent().getClassName());

        // The recorded start intent is run by hand, since the shadow only records which service
        // was started.
        Robolectric.buildService(BluetoothControlService.class, started).create().startCommand(0, 1);
        Host.idle();
        assertTrue(device.isConnected());
        assertEquals(Host.NAME + ": " + Host.app().getString(R.string.connect), notificationTitle());

        // Unlike the reconnect test in ConnectTest, the device is made unreachable first, so after
        // the drop the title stays on disconnect.
        device.reachable = false;
        device.dropLink();
        Host.idle();
        assertEquals(Host.NAME + ": " + Host.app().getString(R.string.disconnect), notificationTitle());
    }

    @Test
    public void bootWithoutSessionStartsNothing() {
        assertNull(bootCompleted());
    }

    @Test
    public void resumingTheSameScreenAfterTenMinutesAsksForThePinAgain() {
        Host.device();
        requirePin(true);
        ActivityController<MainActivity> main = Host.connectedMain();
        SessionManager session = Application.getSessionManager();
        // The PIN is stored as the session value that the timeout clears.
        session.saveValue(Host.ADDRESS, "0000");

        main.pause();
        // One millisecond past ten minutes on the same screen is enough to clear it.
        idleFor(TEN_MINUTES.plusMillis(1));
        main.resume();
        assertNull(session.getSessionValue(Host.ADDRESS));

        NavigationView nav = main.get().findViewById(R.id.navigationView);
        // This command needs the PIN, so the cleared value brings up the PIN dialog.
        nav.getMenu().performIdentifierAction(R.id.item_get_immob_manuf, 0);
        Host.idle();
        assertNotNull(main.get().getFragmentManager().findFragmentByTag("Pin Code"));
        main.pause(); // stops the control screen's polling thread
    }

    @Test
    public void pinIsKeptAtTenMinutesOnAnotherScreenOrWithoutTheSetting() {
        Host.adapter();
        requirePin(true);
        SessionManager session = Application.getSessionManager();
        session.login(Host.ADDRESS, Host.NAME);
        session.saveValue(Host.ADDRESS, "0000");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();

        settings.pause();
        // Exactly ten minutes does not clear it.
        idleFor(TEN_MINUTES);
        settings.resume();
        assertEquals("0000", session.getSessionValue(Host.ADDRESS));

        settings.pause();
        idleFor(TEN_MINUTES.plusMillis(1));
        // A different screen coming to the front after the limit leaves the PIN in place.
        Robolectric.buildActivity(ActivityConnect.class).setup();
        assertEquals("0000", session.getSessionValue(Host.ADDRESS));

        requirePin(false);
        settings.pause();
        idleFor(TEN_MINUTES.plusMillis(1));
        settings.resume();
        // With the setting off, even a pause past the limit on the same screen keeps the PIN.
        assertEquals("0000", session.getSessionValue(Host.ADDRESS));
    }

    @Test
    public void crashIsWrittenToAFileAndHandedOn() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        // The handler is a per-process singleton; start it afresh so that it wraps this recorder.
        Field instance = ExceptionHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            instance.set(null, null);
            // Installed first, so the new instance captures it as the handler it passes on to.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
            Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler.getInstance(Host.app()));

            Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
            thread.start();
            // Joining makes sure the handler has finished before anything is checked.
            thread.join();

            assertEquals("boom", handedOn.get(0).getMessage());
            File[] files = Host.app().getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("crash"));
            // Exactly one crash file, which assumes the files directory starts empty.
            assertEquals(1, files.length);
            assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("IllegalStateException: boom"));
        } finally {
            // Reset again, so no later caller gets the instance that wraps the recorder.
            instance.set(null, null);
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void keepScreenOnFollowsTheSetting() {
        Host.adapter();
        int flags = Robolectric.buildActivity(ActivityConnect.class).setup().get().getWindow().getAttributes().flags;
        // The flag is set when the setting has never been written.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Turning the setting off clears the flag on screens built afterwards.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("asdasdasdasd", false).commit();
        flags = Robolectric.buildActivity(ActivityConnect.class).setup().get().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
