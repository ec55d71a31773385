/*
 * Drives the device search screen ActivityConnect as a user would. It reaches the screen through a
 * logged-out MainActivity start, then checks scanning, which advertisements become rows, each
 * row's popup menu, what selecting a row opens, and the exits for Bluetooth off and refused
 * location. setUp installs a FakeImmobilizer before each test, so the adapter is enabled and
 * permitted before any screen starts. Rows are read only after the main looper is idled, so posted
 * scan results have been bound.
 */
package ru.melritra.PandectBT;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import ru.melritra.PandectBT.activity.base.MainActivity;
import ru.melritra.PandectBT.activity.load.UpdateActivity;
import ru.melritra.PandectBT.activity.search.ActivityConnect;
import ru.melritra.PandectBT.helper.SessionManager;
import ru.melritra.PandectBT.stub.FakeImmobilizer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * This is installed at Host.ADDRESS under Host.NAME; tests change its state or bond before or
     * after the screen starts.
     */
    private FakeImmobilizer device;
    private SessionManager session;

    @Before
    public void setUp() {
        device = Host.device();
        session = Application.getSessionManager();
    }

    /** A logged-out launcher start: MainActivity's onResume logs out, which opens the search screen. */
    static ActivityConnect start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The logged-out MainActivity records a start of ActivityConnect instead of showing
        // itself. The same intent is then used to build the search screen.
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ActivityConnect.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityConnect.class, next).setup().get();
    }

    static List<View> rows(Activity screen) {
        // Idling first lets posted scan results reach the adapter and be laid out. Only attached
        // children are counted, so a row scrolled out of view would be missed.
        Host.idle();
        RecyclerView list = screen.findViewById(R.id.list_devices);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the row's menu with its "more" button and picks the item from the popup's list. */
    private static void menu(View row, int itemId) {
        row.findViewById(R.id.cardview_button_more).performClick();
        Host.idle();
        // The popup opens as its own window, so the newest view added to the window manager is
        // taken to be it.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(row.getContext().getSystemService(Activity.WINDOW_SERVICE))).getViews();
        ListView list = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The item is matched by menu id rather than by position, so the order of menu items
            // does not matter. performItemClick takes a null view and uses the position as the id.
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                Host.idle();
                return;
            }
        }
        // This is reached only when no item in the popup has the requested id.
        fail("no menu item " + itemId);
    }

    private static ListView findList(View view) {
        // The search is depth-first and returns the first ListView met, or null when the tree has
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    @Test
    public void loggedOutStartOpensTheScanningSearchScreen() {
        ActivityConnect screen = start();
        assertFalse(session.isLoggedIn());
        // Exactly one LE scan callback means the screen started one scan and did not start it
        // twice.
        assertEquals(1, shadowOf(Host.adapter()).getLeScanCallbacks().size());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void listsTheStandInButNotOtherServiceOrUnsetSerial() {
        ActivityConnect screen = start();
        // These two are installed after the screen is already scanning; their advertisements
        // should reach the list the same way the first device's does.
        FakeImmobilizer other = FakeImmobilizer.install(Host.adapter(), "AA:BB:CC:DD:EE:02", "Other");
        FakeImmobilizer unset = FakeImmobilizer.install(Host.adapter(), "AA:BB:CC:DD:EE:03", "Unset");
        device.advertise();
        // This one advertises under a different service UUID, so it must be filtered out.
        other.advertise(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), new byte[]{0x10, 2, 0x11, 1});
        // This one uses the device's own service UUID but carries FakeImmobilizer.UNSET_SERIAL,
        // which must also keep it off the list.
        unset.advertise(FakeImmobilizer.SERVICE, FakeImmobilizer.UNSET_SERIAL);
        List<View> rows = rows(screen);
        assertEquals(1, rows.size());
        assertEquals(Host.NAME, text(rows.get(0), R.id.cardview_text_device_name));
        assertEquals(Host.ADDRESS, text(rows.get(0), R.id.cardview_text_device_address));
        // The signal strength is shown with dBm appended directly to the number, with no space.
        assertEquals("-60dBm", text(rows.get(0), R.id.cardview_text_device_rssi));
    }

    @Test
    public void moreInfoShowsTypeAndMode() {
        ActivityConnect screen = start();
        device.advertise();
        menu(rows(screen).get(0), R.id.menu_more_info);
        // The info dialog is an androidx DialogFragment, tagged "ActivityConnect", in the support
        // fragment manager.
        DialogFragment info = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ActivityConnect");
        View view = info.getDialog().getWindow().getDecorView();
        // With device.state left as installed, the info dialog shows the base-block type and
        // normal mode.
        assertEquals(screen.getString(R.string.text_device_type_base_block), text(view, R.id.text_device_type));
        assertEquals(screen.getString(R.string.text_device_mode_normal), text(view, R.id.text_device_mode));
    }

    @Test
    public void unboundForgetsTheSavedDevice() {
        // One saved address never advertises, so its row can only come from the saved set. The
        // list therefore starts with two rows before any scan result arrives.
        session.saveDevices(new HashSet<>(Arrays.asList(Host.ADDRESS, "AA:BB:CC:DD:EE:09")));
        // Both bond flags are set, so the unbind action has a bond to remove.
        shadowOf(device.device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device.device).setCreatedBond(true);
        ActivityConnect screen = start();
        List<View> rows = rows(screen);
        assertEquals(2, rows.size());
        // Row order is not fixed, so the row is picked by the address it shows.
        menu(Host.ADDRESS.equals(text(rows.get(0), R.id.cardview_text_device_address)) ? rows.get(0) : rows.get(1), R.id.menu_unbound);
        // Unbinding removes just this address from the saved set and drops the bond to BOND_NONE.
        assertEquals(Collections.singleton("AA:BB:CC:DD:EE:09"), session.getSavedDevices());
        assertEquals(BluetoothDevice.BOND_NONE, device.device.getBondState());
        // The list is read again, and only the other saved address remains.
        rows = rows(screen);
        assertEquals(1, rows.size());
        assertEquals("AA:BB:CC:DD:EE:09", text(rows.get(0), R.id.cardview_text_device_address));
    }

    @Test
    public void selectingLogsInAndOpensMain() {
        ActivityConnect screen = start();
        device.advertise();
        rows(screen).get(0).performClick();
        assertTrue(session.isLoggedIn());
        assertEquals(Host.ADDRESS, session.getSessionDevice().getAddress());
        assertEquals(Host.NAME, session.getSessionDevice().getName());
        // Choosing a row opens MainActivity and finishes the search screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loadingModeOpensUpdateWithoutLogin() {
        // Setting state 0 before the advertisement makes the row click lead to UpdateActivity,
        // with no login.
        device.state = 0;
        ActivityConnect screen = start();
        device.advertise();
        rows(screen).get(0).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(session.isLoggedIn());
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
        // The update screen receives the name and address through the intent and shows them joined
        // by one space.
        assertEquals(Host.NAME + " " + Host.ADDRESS, text(update.getWindow().getDecorView(), R.id.text_update_device));
    }

    @Test
    public void scansOnlyWithBluetoothOnAndWhileShown() {
        ShadowBluetoothAdapter bluetooth = shadowOf(Host.adapter());
        // The screen is built straight from an intent, without going through MainActivity, and so
        // it has no intent extras.
        ActivityController<ActivityConnect> shown = Robolectric.buildActivity(ActivityConnect.class).setup();
        assertEquals(1, bluetooth.getLeScanCallbacks().size());
        // Pausing the screen must stop its scan.
        shown.pause();
        assertTrue(bluetooth.getLeScanCallbacks().isEmpty());
        // With Bluetooth off, the second screen does not scan and asks to turn Bluetooth on, using
        // request code 1.
        bluetooth.setEnabled(false);
        ActivityConnect screen = Robolectric.buildActivity(ActivityConnect.class).setup().get();
        assertTrue(bluetooth.getLeScanCallbacks().isEmpty());
        ShadowActivity.IntentForResult enable = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(1, enable.requestCode);
        // Declining the request finishes the screen.
        shadowOf(screen).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedLocationClosesTheScreen() {
        // Both location permissions are refused before the screen starts, so it opens its
        // explanation dialog first.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityConnect screen = start();
        // This dialog is a framework android.app.DialogFragment, unlike the info dialog, so it is
        // looked up through getFragmentManager.
        android.app.DialogFragment ask = (android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("ActivityConnect");
        // The dialog must stay shown after Back, so the only way on is its positive button.
        ask.getDialog().onBackPressed();
        assertTrue(ask.getDialog().isShowing());
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button leads to a permission request that the shadow records.
        Host.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(12314, request.requestCode);
        // Robolectric does not answer permission requests on its own, so the denial is delivered
        // by hand with the screen's recorded request code.
        screen.onRequestPermissionsResult(12314, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A refusal finishes the screen, shows the GPS-denied toast and leaves no scan running.
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.error_fine_gps_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(Host.adapter()).getLeScanCallbacks().isEmpty());
    }
}
