/*
 * Robolectric tests of the link to the fake immobilizer as seen from the main screen. They cover
 * the connected state across four parts of the UI, toolbar disconnect and connect, and
 * reconnection after a dropped link. They also cover the PIN dialog with right, wrong, short and
 * interrupted entry, logging out from the drawer, and Bluetooth being turned off or the bond
 * removed. Work posted from other threads reaches the main thread only when the test idles the
 * looper, so several helpers idle before reading the UI.
 */
package ru.melritra.PandectBT;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.melritra.PandectBT.activity.base.MainActivity;
import ru.melritra.PandectBT.activity.search.ActivityConnect;
import ru.melritra.PandectBT.dialog.EnterPinDialog;
import ru.melritra.PandectBT.stub.FakeImmobilizer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The main screen in use. Tests that build a new one store it here, so the method below pauses
     * that one.
     */
    private ActivityController<MainActivity> controller;

    /** Pauses the screen, so the control screen's polling timer (its own thread) stops with the test. */
    @After
    public void stopScreen() {
        // A screen that is already finishing is left alone.
        if (controller != null && !controller.get().isFinishing()) controller.pause();
    }

    private MainActivity connect() {
        controller = Host.connectedMain();
        return controller.get();
    }

    private static Menu toolbarMenu(MainActivity main) {
        // Idling first lets pending work on the main looper run, so the menu shows the latest
        // state.
        Host.idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private static String headerState(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.navigationView);
        return ((TextView) nav.getHeaderView(0).findViewById(R.id.connectionState)).getText().toString();
    }

    private static String notificationTitle() {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(213123); // the service's NOTIFICATION_ID
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static void assertConnected(MainActivity main, boolean connected) {
        Menu menu = toolbarMenu(main);
        assertEquals(connected, menu.findItem(R.id.menu_disconnect).isVisible());
        assertEquals(!connected, menu.findItem(R.id.menu_connect).isVisible());
        // The toolbar items, isReady, the notification title and the drawer header must all agree.
        // The notification uses the disconnect string and the header uses the disconnected one.
        assertEquals(connected, main.isReady());
        assertEquals(Host.NAME + ": " + Host.app().getString(connected ? R.string.connect : R.string.disconnect), notificationTitle());
        assertEquals(Host.app().getString(R.string.text_title_state) + ": "
                + Host.app().getString(connected ? R.string.connect : R.string.disconnected), headerState(main));
    }

    /** The control screen's polling asks for the PIN from its timer thread; waits until the dialog is up. */
    private static AlertDialog pinDialog(MainActivity main) throws InterruptedException {
        // Up to 200 rounds of 10 ms, about two seconds, before failing. Each round idles the main
        // looper so that work posted from another thread is run.
        for (int i = 0; i < 200; i++) {
            Host.idle();
            EnterPinDialog dialog = (EnterPinDialog) main.getFragmentManager().findFragmentByTag("Pin Code");
            // The fragment may be added before its dialog is created or shown, so both are
            // checked.
            if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) return (AlertDialog) dialog.getDialog();
            Thread.sleep(10);
        }
        throw new AssertionError("no PIN dialog");
    }

    private static void enterPin(AlertDialog dialog, String pin) {
        ((EditText) dialog.findViewById(R.id.editText_Pwd)).setText(pin);
        // Clicking the button runs the dialog's own handler, including its length check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void connectsAndShowsTheDevice() {
        FakeImmobilizer device = Host.device();
        MainActivity main = connect();
        assertTrue(device.isConnected());
        // Command 23 is among those sent on connecting; the reconnect test checks that it is sent
        // again.
        assertTrue(device.commands.contains(23));
        // State 1, not the loading mode 0 that UpdateActivity waits for.
        assertEquals(1, main.getImmobilizerState());
        NavigationView nav = main.findViewById(R.id.navigationView);
        // The drawer header shows the logged-in name.
        assertEquals(Host.NAME, ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_device_name1)).getText().toString());
        assertConnected(main, true);
    }

    @Test
    public void toolbarDisconnectsAndConnects() {
        FakeImmobilizer device = Host.device();
        MainActivity main = connect();
        // Takes the same path as tapping the toolbar item.
        toolbarMenu(main).performIdentifierAction(R.id.menu_disconnect, 0);
        Host.idle();
        assertFalse(device.isConnected());
        assertConnected(main, false);
        // Connecting again from the toolbar restores every connected sign.
        toolbarMenu(main).performIdentifierAction(R.id.menu_connect, 0);
        Host.idle();
        assertTrue(device.isConnected());
        assertConnected(main, true);
    }

    @Test
    public void reconnectsAfterTheDeviceDropsTheLink() {
        FakeImmobilizer device = Host.device();
        MainActivity main = connect();
        // Only commands sent after the drop are checked, so the count before it is kept.
        int sent = device.commands.size();
        device.dropLink();
        Host.idle();
        // The device stays reachable, so the link comes back without any user action.
        assertTrue(device.isConnected());
        assertTrue(device.commands.subList(sent, device.commands.size()).contains(23));
        assertConnected(main, true);
    }

    @Test
    public void storesTheRightPinAndSendsTheCommandWithIt() throws Exception {
        FakeImmobilizer device = Host.device();
        // With a PIN set on the fake, the polling asks for it right after connecting.
        device.setPin("1234");
        pinDialog(connect());
        controller.recreate(); // a rotation re-creates the screen with its PIN dialog
        // The restored dialog, not one that the new screen's polling may open after it.
        AlertDialog dialog = (AlertDialog) controller.get().getFragmentManager().getFragments().stream()
                .filter(EnterPinDialog.class::isInstance).map(f -> ((EnterPinDialog) f).getDialog()).findFirst().get();
        // Pending work for the re-created screen runs before the PIN is entered.
        Host.idle();
        enterPin(dialog, "1234");
        assertFalse(dialog.isShowing());
        // The right PIN is kept as the session value, command 12 goes out with it, no toast is
        // shown, and the session stays logged in.
        assertEquals("1234", Application.getSessionManager().getSessionValue(Host.ADDRESS));
        assertTrue(device.commands.contains(12));
        assertNull(ShadowToast.getLatestToast());
        assertTrue(Application.getSessionManager().isLoggedIn());
    }

    @Test
    public void pinDialogClosesWhenTheLinkDropsAndTheNextCommandAsksAgain() throws Exception {
        FakeImmobilizer device = Host.device();
        device.setPin("1234");
        MainActivity main = connect();
        AlertDialog first = pinDialog(main);
        // A dropped link closes the open dialog. pinDialog then waits for the one that the next
        // polled command opens after the reconnect.
        device.dropLink();
        Host.idle();
        assertFalse(first.isShowing());
        enterPin(pinDialog(main), "1234");
        assertTrue(device.commands.contains(12));
        assertEquals("1234", Application.getSessionManager().getSessionValue(Host.ADDRESS));
        assertTrue(Application.getSessionManager().isLoggedIn());
    }

    @Test
    public void wrongPinLogsOutToTheSearchScreenAndTheNextLoginAsksAgain() throws Exception {
        FakeImmobilizer device = Host.device();
        device.setPin("1234");
        MainActivity main = connect();
        // A wrong PIN shows the error toast, logs out, clears the stored PIN and starts the search
        // screen.
        enterPin(pinDialog(main), "4321");
        assertEquals(Host.app().getString(R.string.error_text_incorrect_pin), ShadowToast.getTextOfLatestToast());
        assertFalse(Application.getSessionManager().isLoggedIn());
        Intent search = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ActivityConnect.class.getName(), search.getComponent().getClassName());
        assertNull(Application.getSessionManager().getSessionValue(Host.ADDRESS));

        // The old screen is paused so its polling stops before the new screens are built.
        controller.pause();
        // The search screen is built from the intent that the logout started.
        ActivityConnect screen = Robolectric.buildActivity(ActivityConnect.class, search).setup().get();
        device.advertise();
        // The advertised device is the first row. Clicking it logs in and starts the main screen,
        // whose intent builds the next controller.
        SearchTest.rows(screen).get(0).performClick();
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        // The cleared PIN makes the new login ask again, and the right PIN is then stored.
        enterPin(pinDialog(controller.get()), "1234");
        assertTrue(Application.getSessionManager().isLoggedIn());
        assertEquals("1234", Application.getSessionManager().getSessionValue(Host.ADDRESS));
    }

    @Test
    public void pinDialogRefusesAnEmptyOrShortPin() throws Exception {
        FakeImmobilizer device = Host.device();
        MainActivity main = connect();
        AlertDialog dialog = pinDialog(main);
        // Both entries are refused in the same dialog: it stays open, shows the length error and
        // sends nothing.
        for (String pin : new String[]{"", "12"}) {
            int sent = device.commands.size();
            enterPin(dialog, pin);
            assertTrue(dialog.isShowing());
            assertEquals(Host.app().getString(R.string.error_pincod_length), ShadowToast.getTextOfLatestToast());
            assertEquals(sent, device.commands.size());
        }
        // Nothing refused was stored.
        assertNull(Application.getSessionManager().getSessionValue(Host.ADDRESS));
    }

    @Test
    public void drawerSearchAndCloseAppLogOut() {
        Host.device();
        MainActivity main = connect();
        NavigationView nav = main.findViewById(R.id.navigationView);
        // Search logs out but keeps the device address, and it finishes the main screen.
        nav.getMenu().performIdentifierAction(R.id.item_search, 0);
        assertFalse(Application.getSessionManager().isLoggedIn());
        assertEquals(Host.ADDRESS, Application.getSessionManager().getDeviceAddress());
        assertEquals(ActivityConnect.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        Application.getSessionManager().login(Host.ADDRESS, Host.NAME);
        controller.pause();
        // A fresh main screen for the logged-in session, built after pausing the old one.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        main = controller.get();
        nav = main.findViewById(R.id.navigationView);
        // Closing the app also logs out and keeps the address. It then starts the home screen and
        // the search screen, in that order.
        nav.getMenu().performIdentifierAction(R.id.item_close_app, 0);
        assertFalse(Application.getSessionManager().isLoggedIn());
        assertEquals(Host.ADDRESS, Application.getSessionManager().getDeviceAddress());
        assertTrue(shadowOf(Host.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(ActivityConnect.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffOrBondRemovedResetsTheLink() {
        FakeImmobilizer device = Host.device();
        MainActivity main = connect();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Both the shadow adapter state and the broadcast say Bluetooth is off, so the app sees
        // the same state whichever it reads.
        shadowOf(adapter).setEnabled(false);
        Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Host.idle();
        assertConnected(main, false);

        shadowOf(adapter).setEnabled(true);
        Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.idle();
        // Turning Bluetooth back on connects again without user action.
        assertConnected(main, true);

        // A bond removed for this device drops the link just as Bluetooth going off does.
        Host.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        Host.idle();
        assertConnected(main, false);
    }
}
