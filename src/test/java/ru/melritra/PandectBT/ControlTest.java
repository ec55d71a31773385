/*
 * Robolectric tests that drive MainActivity's control screen against a FakeImmobilizer, checking
 * views, dialogs, toasts and the commands the fake recorded. connect() fills the fake's first
 * beacon, relay and sub-hood slots and stores the PIN before Host.connectedMain() builds the
 * connected activity. stopScreen() pauses it and swaps the bus afterwards. Telemetry reaches the
 * views only through the screen's polling thread. Tests therefore change the fake's public fields
 * and spin the main looper with until() until the views catch up. The remaining helpers find
 * views, carousel cards, dialogs by fragment class and pop-up menu items by title.
 */
package ru.melritra.PandectBT;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.melritra.PandectBT.activity.base.MainActivity;
import ru.melritra.PandectBT.dialog.BeaconManufInfoDialogFragment;
import ru.melritra.PandectBT.dialog.BeaconSeriesInfoDialogFragment;
import ru.melritra.PandectBT.dialog.ImportantSettingPinDialog;
import ru.melritra.PandectBT.dialog.RelayManufInfoDialogFragment;
import ru.melritra.PandectBT.dialog.RelaySeriesInfoDialogFragment;
import ru.melritra.PandectBT.dialog.SetTimeOutDialogFragment;
import ru.melritra.PandectBT.dialog.SubHoodManufInfoDialogFragment;
import ru.melritra.PandectBT.dialog.SubHoodSeriesInfoDialogFragment;
import ru.melritra.PandectBT.stub.FakeImmobilizer;

/** The control screen (ControlFragment, the drawer's first item) against the stand-in immobilizer. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    /**
     * Shared with the screen while it runs: tests write its fields mid-test and read its commands
     * list to see what the app sent.
     */
    private FakeImmobilizer device;
    /**
     * Kept so stopScreen() can pause it and recreate() can rotate it; main must be re-read after
     * each recreate so view() looks at the live activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Pausing stops the screen's polling thread; the bus, a static singleton, would outlive the test's screens and service. */
    @After
    public void stopScreen() {
        // controller is still null if connect() failed before assigning it; short-circuiting keeps
        // main from being dereferenced then.
        if (controller != null && !main.isFinishing()) controller.pause();
        Host.freshBus();
    }

    /** A beacon in zone "online", a relay switched on, and an online sub-hood module with a pre-heater. */
    @Before
    public void connect() {
        // Swapped before as well as after, so subscribers left by an earlier test never see this
        // test's events.
        Host.freshBus();
        device = Host.device();
        // Only slot 0 of beacons and relays is filled, so the carousel opens with exactly three
        // cards: beacon, relay, sub-hood, in that order.
        device.beacons[0] = new byte[]{1, 2, 3, 4, 5, 6};
        device.beaconMajor[0] = 0b011;
        device.relays[0] = new byte[]{7, 7, 7, 7, 7, 7};
        device.relayValue[0] = 0b011;
        device.relayOn[0] = true;
        device.subHood = new byte[]{9, 9, 9, 9, 9, 9};
        device.subHoodFlags = 0b11;
        device.subHoodType = 1;
        // The stored PIN is the same "0000" that the PIN-dialog test types.
        Application.getSessionManager().saveValue(Host.ADDRESS, "0000");
        controller = Host.connectedMain();
        main = controller.get();
        // The first telemetry packet makes this layout visible; until() fails after 8 seconds if
        // it never comes.
        until(() -> view(R.id.layout_main_info).getVisibility() == View.VISIBLE);
    }

    @Test
    public void telemetryShowsInTheViewsThatNameIt() {
        // First packet: every card is in the carousel at once.
        assertEquals("[Beacon, Relay, Under-hood module]", cards().toString());
        // Raw values as the screen converts them: 12450 shows as "12.45V" and 85 as "85°C".
        device.voltage = 12450;
        device.temperature = 85;
        device.telemetryFlags = 1 << 3 | 1 << 13 | 1 << 14;
        until(() -> text(R.id.textview_accumulator_status).equals("12.45V"));
        assertEquals("85°C", text(R.id.text_engine_temperature));
        assertEquals(R.drawable.image_door_open, image(R.id.image_door));
        assertEquals(View.VISIBLE, view(R.id.image_hood).getVisibility());
        assertEquals(R.drawable.hood_locked_white, image(R.id.image_security));
        assertEquals(R.drawable.m1axis2online, image(R.id.beacon_zone_image_0));
        assertEquals(R.drawable.r1axis4ok, image(R.id.relay_zone_image_0));
        assertEquals(View.GONE, view(R.id.beacon_zone_image_1).getVisibility());
    }

    @Test
    public void serviceModeOnWithATimeoutAndOffFromItsDialog() {
        assertEquals("Service mode on", text(R.id.butt_set_to_text));
        view(R.id.butt_set_to).performClick();
        // Rotating while the timeout picker is open checks that the picker fragment survives
        // recreation, since pick() finds it on the new activity.
        recreate();
        pick(1); // "30 min"
        until(() -> text(R.id.textview_to_status).equals("30 min"));
        // Index 1 of the picker gives 30 minutes on the fake.
        assertEquals(30, device.serviceMinutes);
        assertEquals("Service mode off", text(R.id.butt_set_to_text));
        assertEquals(R.drawable.image_to_time_red, image(R.id.image_to_mode));

        // While service mode is on, the button opens a yes/no AlertDialog instead of the picker,
        // and its positive button switches the mode off.
        view(R.id.butt_set_to).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> text(R.id.textview_to_status).equals("Off"));
        assertFalse(device.serviceMode);
        assertEquals("Service mode on", text(R.id.butt_set_to_text));
    }

    @Test
    public void serviceModeWithoutATimeoutAsksForThePinFirst() {
        view(R.id.butt_set_to).performClick();
        pick(0); // "No limit"
        // With no time limit, command 17 is held back until the PIN dialog is confirmed.
        assertFalse(device.commands.contains(17));
        ImportantSettingPinDialog pin = dialog(ImportantSettingPinDialog.class);
        ((EditText) pin.getDialog().findViewById(R.id.editText_Pwd)).setText("0000");
        ((AlertDialog) pin.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> text(R.id.textview_to_status).equals("On"));
        assertTrue(device.serviceMode);
        // An unlimited service mode leaves serviceMinutes at 0 on the fake.
        assertEquals(0, device.serviceMinutes);
    }

    @Test
    public void preHeaterOnShowsTheTimeLeftAndOffClearsIt() {
        assertEquals("Start Webasto", text(R.id.butt_set_webasto_text));
        view(R.id.butt_set_webasto).performClick();
        pick(2); // "10 min"
        until(() -> text(R.id.webasto_time_value).equals("10 min"));
        assertEquals(View.VISIBLE, view(R.id.webasto_layout).getVisibility());
        assertEquals("Stop Webasto", text(R.id.butt_set_webasto_text));

        view(R.id.butt_set_webasto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> text(R.id.butt_set_webasto_text).equals("Start Webasto"));
        assertEquals(0, device.preHeaterMinutes);
        assertEquals(View.GONE, view(R.id.webasto_layout).getVisibility());
    }

    @Test
    public void preHeaterRefusedTwiceWithResendRequestsGoesOutAThirdTimeAndStarts() {
        // The fake answers command 40 from the partStatus queue: the two queued statuses take the
        // first two sends, so three copies must appear before it starts.
        device.statusCommand = 40;
        device.partStatus.add(20501);
        device.partStatus.add(20502);
        view(R.id.butt_set_webasto).performClick();
        pick(2); // "10 min"
        until(() -> device.preHeaterMinutes == 10);
        assertEquals(3, Collections.frequency(device.commands, 40));
    }

    @Test
    public void subHoodMenuStartsAndStopsThePreHeaterAsItsButtonDoes() {
        // Card 2 is the sub-hood card, whose pop-up carries the same pre-heater start and stop
        // items as the button.
        menu(2, "Start Webasto");
        pick(2); // "10 min"
        // Checked without waiting because pick() already idled the looper after confirming.
        assertEquals(10, device.preHeaterMinutes);
        until(() -> text(R.id.butt_set_webasto_text).equals("Stop Webasto"));
        menu(2, "Stop Webasto");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> device.preHeaterMinutes == 0);
    }

    @Test
    public void beaconInTheFifthSlotOpensItsInfo() {
        // The beacon moves from slot 0 to slot 4 by zeroing slot 0's major, so Info must then show
        // slot 4's address.
        device.beacons[4] = new byte[]{5, 5, 5, 5, 5, 5};
        device.beaconMajor[4] = 0b011;
        device.beaconMajor[0] = 0;
        int sent = device.commands.size(); // a few polls later the shown telemetry carries the change
        // 0x0C is counted as the poll here; three polls after the change make sure the card
        // already reflects it.
        until(() -> device.commands.subList(sent, device.commands.size()).stream().filter(c -> c == 0x0C).count() >= 3);
        menu(0, "Info");
        DialogFragment shown = dialog(BeaconManufInfoDialogFragment.class);
        // Addresses print as two-digit hex bytes, each followed by a space.
        assertEquals("05 05 05 05 05 05 ", ((TextView) shown.getDialog().findViewById(R.id.text_dialog_address)).getText());
    }

    @Test
    public void aCardLosesTheNearBeaconsGreenWhenItShowsABeaconOutOfMode1() {
        device.beaconMajor[0] = 0b1011;         // mode 1 and near: the card is green
        // Waited for, not asserted, because the new major reaches the card only with a later poll.
        until(() -> green(card(0)));
        device.beaconMajor[0] = 0b001;          // mode 0: no RSSI row and no green
        until(() -> card(0).findViewById(R.id.cardview_layout_rssi).getVisibility() == View.GONE);
        assertFalse(green(card(0)));
    }

    @Test
    public void cardMenusOpenTheRecordTheyName() {
        // Indexed first by card position and then by menu item: Info first, Serial number second.
        List<List<Class<? extends DialogFragment>>> dialogs = List.of(
                List.of(BeaconManufInfoDialogFragment.class, BeaconSeriesInfoDialogFragment.class),
                List.of(RelayManufInfoDialogFragment.class, RelaySeriesInfoDialogFragment.class),
                List.of(SubHoodManufInfoDialogFragment.class, SubHoodSeriesInfoDialogFragment.class));
        String[] ids = {"01 02 03 04 05 06 ", "07 07 07 07 07 07 ", "09 09 09 09 09 09 "};
        for (int card = 0; card < 3; card++) {
            String[] items = {"Info", "Serial number"};
            for (int i = 0; i < 2; i++) {
                menu(card, items[i]);
                // The sub-hood dialogs are also checked across a rotation before the address is
                // read.
                if (card == 2) recreate();
                DialogFragment shown = dialog(dialogs.get(card).get(i));
                assertEquals(ids[card], ((TextView) shown.getDialog().findViewById(R.id.text_dialog_address)).getText());
                // Dismissing and idling removes the fragment and closes the dialog before the next
                // card's menu is tapped.
                shown.dismiss();
                Host.idle();
            }
        }
    }

    @Test
    public void blinkSendsCommand21AndPollingResumes() {
        menu(0, "Blink");
        // After the blink command, polling must send a new command that is 0x0C, showing the poll
        // loop picked up again.
        until(() -> device.commands.contains(21));
        int sent = device.commands.size();
        until(() -> device.commands.size() > sent && device.commands.get(device.commands.size() - 1) == 0x0C);
    }

    @Test
    public void renameShowsTheNewNameOnItsCardAndRefusesAnEmptyOne() {
        rename(1, "Garage");
        // Card 1 is the relay; the new name is stored per address and replaces the card's title.
        until(() -> cards().get(1).equals("Garage"));

        // An empty name is refused with a toast, and the name manager still maps the relay's
        // address to the old name.
        rename(1, "");
        assertEquals("Length must be greater than 0 and less than 12", ShadowToast.getTextOfLatestToast());
        assertEquals("Garage", Application.getNameManager().getName("07 07 07 07 07 07 ", null));
    }

    @Test
    public void statusRepliesShowTheirMessageOrNumber() {
        // faultStatus makes the fake answer with that status: a status with a message shows the
        // message, and an unknown one shows its number.
        device.faultStatus = 20045;
        until(() -> "Previous command is still being processed".equals(ShadowToast.getTextOfLatestToast()));
        device.faultStatus = 20100;
        until(() -> "20100".equals(ShadowToast.getTextOfLatestToast()));
        // Reset so the fake stops answering with a fault before teardown.
        device.faultStatus = 0;
    }

    @Test
    public void pulseWaitsWhileDisconnectedAndATapReconnects() {
        shadowOf(main).clickMenuItem(R.id.menu_disconnect);
        until(() -> view(R.id.layout_update).getVisibility() == View.VISIBLE);
        assertEquals("Disconnected", text(R.id.text_connection_state));
        assertFalse(device.isConnected());

        // The update button on the disconnected screen reconnects, and the main info layout comes
        // back.
        view(R.id.bluetooth_update_button).performClick();
        until(() -> view(R.id.layout_main_info).getVisibility() == View.VISIBLE);
        assertTrue(device.isConnected());
    }

    // Helpers

    private static void until(BooleanSupplier condition) {
        // The deadline is wall-clock time, because the polling thread runs in real time outside
        // the paused looper.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs 100 ms of the main looper's posted work, then sleeps 20 ms real time
            // so the background thread can deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** A rotation re-creates the screen with its open dialog; waits until the new one shows the telemetry. */
    private void recreate() {
        controller.recreate();
        main = controller.get();
        until(() -> view(R.id.layout_main_info).getVisibility() == View.VISIBLE);
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int image(int id) {
        // The shadow gives the resource id the drawable was inflated from, so it compares directly
        // with R.drawable constants.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** The names on the carousel's cards, in order. */
    private List<String> cards() {
        RecyclerView carousel = (RecyclerView) view(R.id.recycler_beacons);
        List<String> names = new java.util.ArrayList<>();
        // Only attached children are read, so the list holds the cards currently laid out, in
        // layout order.
        for (int i = 0; i < carousel.getChildCount(); i++) {
            names.add(((TextView) carousel.getChildAt(i).findViewById(R.id.text_beacon_name)).getText().toString());
        }
        return names;
    }

    private View card(int position) {
        // The position is among attached children, not an adapter position.
        return ((RecyclerView) view(R.id.recycler_beacons)).getChildAt(position);
    }

    private boolean green(View card) {
        Drawable background = card.findViewById(R.id.layout_beacon).getBackground();
        // Green only when the background is a ColorDrawable of exactly colorGreen; any other
        // drawable type counts as not green.
        return background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == main.getColor(R.color.colorGreen);
    }

    private <T extends Fragment> T dialog(Class<T> type) {
        // Waits until a fragment of the class is attached, then returns the first one the fragment
        // manager lists.
        until(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return type.cast(main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** Picks the index in the timeout dialog and confirms it. */
    private void pick(int index) {
        // The NumberPicker's value is an index into the dialog's options; the callers' comments
        // name the label of each index.
        AlertDialog picker = (AlertDialog) dialog(SetTimeOutDialogFragment.class).getDialog();
        ((NumberPicker) picker.findViewById(R.id.number_picker_time_out)).setValue(index);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Taps the card at the position and the item with this title in its pop-up menu. */
    private void menu(int card, String title) {
        RecyclerView carousel = (RecyclerView) view(R.id.recycler_beacons);
        // Tapping the card's layout opens a pop-up menu in its own window, outside the activity's
        // view tree.
        carousel.getChildAt(card).findViewById(R.id.layout_beacon).performClick();
        Host.idle();
        // The pop-up is found through WindowManagerGlobal's private mViews list, read by
        // reflection; the window added last is the open menu.
        List<View> windows = ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), TextView.class).getText().toString().equals(title)) {
                // Clicks with the row's view, position and id, as a real tap on the list would.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                Host.idle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    private void rename(int card, String name) {
        menu(card, "Rename");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's text field is found by type, searching its decor view.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first pre-order search that returns the first view of the type, or null when none
        // matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
