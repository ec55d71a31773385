/*
 * Exercises the device settings screen, the advanced settings screen and SettingsActivity against
 * a FakeImmobilizer, checking both what the screens show and what the device receives.
 * device.commands records every command code sent, in order, and reads counts code 12 as a
 * settings read. device.settings holds the bytes the device reports, with a 32-bit little-endian
 * status word at offset 1 that tests set to turn on sections of the screens. open creates a
 * connected MainActivity once per test and switches drawer items. Paths that restart the app are
 * checked through exits and assertRestartScheduled.
 */
package ru.melritra.PandectBT;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.melritra.PandectBT.activity.base.MainActivity;
import ru.melritra.PandectBT.activity.base.SettingsActivity;
import ru.melritra.PandectBT.activity.search.ActivityConnect;
import ru.melritra.PandectBT.helper.LocaleManager;
import ru.melritra.PandectBT.stub.FakeImmobilizer;

/** The three settings screens and the change-PIN dialog, driven like a user against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private FakeImmobilizer device;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        device = Host.device();
        // The device's PIN for this address is stored as 0000, which every pin call types.
        Application.getSessionManager().saveValue(Host.ADDRESS, "0000");
    }

    @After
    public void tearDown() {
        // Pausing unregisters the screens from the event bus and stops the advanced screen's poller.
        if (controller != null) controller.pause();
    }

    // ---- device settings (drawer item_setting) ----

    @Test
    public void settingsShowAndToggleTheIndications() {
        // Bit 2 set and bit 3 clear should show the to-mode switch on and the beacon-absence
        // switch off.
        statusWord(1 << 2);
        open(R.id.item_setting);
        assertTrue(checked(R.id.switch_indication_to_mode));
        assertFalse(checked(R.id.switch_indication_beacon_absence));

        click(R.id.switch_indication_to_mode);
        click(R.id.switch_indication_beacon_absence);
        // Each switch flips its own bit in the device's word: bit 2 goes from 4 to 0 and bit 3
        // from 0 to 8, which leaves 8.
        assertEquals(1 << 3, statusWord());

        // Opening the item again reads the device again, so the switches reflect the changed word.
        open(R.id.item_setting);
        assertFalse(checked(R.id.switch_indication_to_mode));
        assertTrue(checked(R.id.switch_indication_beacon_absence));
    }

    @Test
    public void settingsSaveIsConfirmedAndReadAgain() {
        open(R.id.item_setting);
        // Byte 5 changes only after the screen has read, and the saved copy must still match the
        // device bytes afterwards.
        device.settings[5] = 2;
        int reads = reads();
        click(R.id.butt_save_mobilizer);
        assertArrayEquals(device.settings, device.saved);
        assertEquals(string(R.string.text_mobilizer_date_save_toast), ShadowToast.getTextOfLatestToast());
        // A save must be followed by exactly one more read.
        assertEquals(reads + 1, reads());
    }

    @Test
    public void settingsExplainEachSetting() {
        open(R.id.item_setting);
        int[][] infos = {
                {R.id.img_set_info_change_pin, R.string.setting_info_change_pin},
                {R.id.img_set_info_indication_to_mode, R.string.setting_info_alarm_mode_to},
                {R.id.img_set_info_indication_beacon_absence, R.string.setting_info_alarm_out_token}};
        for (int[] info : infos) {
            // Each info icon opens a dialog whose text_setting_info shows that setting's
            // explanation string.
            click(info[0]);
            assertEquals(string(info[1]), ((TextView) latest().findViewById(R.id.text_setting_info)).getText().toString());
        }
    }

    @Test
    public void aCommandTheDeviceAsksForAgainIsResentAtMostThreeTimes() {
        open(R.id.item_setting);
        // statusCommand picks which command the device answers with the queued part statuses. One
        // queued 20501 makes the app send 0x10 a second time, and the bit still ends up set.
        device.statusCommand = 0x10;
        device.partStatus.add(20501);
        click(R.id.switch_indication_to_mode);
        assertEquals(2, Collections.frequency(device.commands, 0x10));
        assertEquals(1 << 2, statusWord());

        // Four queued answers exceed the three resends, so 0x14 goes out four times and is
        // abandoned. The word stays 4, with bit 3 never set.
        device.statusCommand = 0x14;
        device.partStatus.addAll(Collections.nCopies(4, 20501));
        click(R.id.switch_indication_beacon_absence);
        assertEquals(4, Collections.frequency(device.commands, 0x14));
        assertEquals(1 << 2, statusWord());
    }

    @Test
    public void changePinIsTakenByTheDeviceAndUsedNext() {
        statusWord(1 << 3);
        open(R.id.item_setting);
        click(R.id.layout_change_pin);
        Dialog dialog = latest();
        type(dialog, R.id.editText_old_password, "0000");
        type(dialog, R.id.editText_new_password, "1234");
        type(dialog, R.id.editText_conf_password, "1234");
        // OK sends the change to the device, which must store the new PIN; the session must keep
        // it too.
        ok(dialog);

        assertEquals("1234", device.getPin());
        assertEquals("1234", Application.getSessionManager().getSessionValue(Host.ADDRESS));
        assertEquals(string(R.string.action_change_pin), ShadowToast.getTextOfLatestToast());
        // This toggle succeeds only if the app now uses the new PIN, turning 8 into 8 | 4 = 12.
        click(R.id.switch_indication_to_mode);
        assertEquals(1 << 3 | 1 << 2, statusWord());
    }

    // ---- advanced settings (drawer item_adv_setting) ----

    @Test
    public void advancedSettingsGoOutThroughTheirDialogsAfterThePin() throws Exception {
        openAdvanced();
        // The first change asks for the PIN, and the later changes in this test go out without
        // asking again.
        choose(R.id.layout_antihijack, 1);
        pin("0000");
        choose(R.id.layout_setting_status_mode, 2);
        seek(R.id.layout_setting_sensivity_rele_mot_sensor, 80);
        seek(R.id.layout_setting_sensivity_beacon_sensor, 6);
        seek(R.id.layout_setting_beacon_detection_threshold, 37);   // -127 + 37
        click(R.id.layout_setting_battery_low_level);
        // Non-numeric text is typed and then replaced; only what the field holds when OK is
        // pressed matters.
        type(latest(), R.id.fragment_setting_edittext, "-");
        type(latest(), R.id.fragment_setting_edittext, "2900");
        ok(latest());
        seek(R.id.layout_setting_engine_block_time, 29);            // 1 + 29
        click(R.id.switch_radiorele_motion_sensor);
        // Waiting for the next read makes the labels show the values the device now reports.
        poll();

        // Filtering keeps the order and any repeats, so each change must have been sent exactly
        // once, in the order it was made.
        assertEquals(Arrays.asList(5, 14, 6, 7, 8, 15, 34, 3), sent(5, 14, 6, 7, 8, 15, 34, 3));
        assertEquals("State: On", text(R.id.text_setting_antirob_value));
        assertEquals("State: Mode 2", text(R.id.text_setting_status_mode_value));
        // Some labels start with a left-to-right mark, and the expected text has to include it.
        assertEquals("\u200e80 %", text(R.id.text_setting_sensivity_rele_mot_sensor));
        assertEquals("Level: 6", text(R.id.text_setting_sensivity_beacon_sensor));
        assertEquals("-90 dB", text(R.id.text_setting_beacon_detection_threshold));
        assertEquals("2900 mV", text(R.id.text_setting_battery_low_level));
        assertEquals("\u200e30 s", text(R.id.text_setting_engine_block_time_value));
        assertTrue(checked(R.id.switch_radiorele_motion_sensor));
    }

    @Test
    public void everyOfferedStateModeIsHeldByTheDevice() throws Exception {
        openAdvanced();
        click(R.id.layout_setting_status_mode);
        // recreate returns a new activity instance, so main is replaced; the open dialog must
        // survive and still deliver its choice.
        controller.recreate(); // a rotation re-creates the screen with the open dialog
        main = controller.get();
        poll();
        Dialog dialog = latest();
        RadioGroup modes = dialog.findViewById(R.id.dialog_fragment_radio_group);
        // The last radio button is the highest mode offered, and the label must show that the
        // device kept it.
        int last = modes.getChildCount() - 1;
        modes.getChildAt(last).performClick();
        ok(dialog);
        pin("0000");
        poll();
        assertEquals("State: Mode " + last, text(R.id.text_setting_status_mode_value));
    }

    @Test
    public void sliderStartsOnTheCurrentValueOfARangeAboveZero() throws Exception {
        openAdvanced();
        click(R.id.layout_setting_engine_block_time);   // 1..60 s, the device's is 10
        SeekBar slider = latest().findViewById(R.id.dialog_seekbar);
        // Progress counts from the range's minimum, so device value 10 sits at progress 9. One
        // step more shows 11; a slider started at 10 would show 12.
        slider.setProgress(slider.getProgress() + 1);
        assertEquals("\u200e11", ((TextView) latest().findViewById(R.id.dialog_text_current_value)).getText().toString());
    }

    @Test
    public void advancedHoodSettingsKeepEachOther() throws Exception {
        // Bit 12 makes the hood rows appear, as subHoodShowsAgainWhenTheDeviceReportsItAgain
        // checks for the sub-hood button.
        statusWord(1 << 12);
        openAdvanced();
        choose(R.id.layout_setting_end_hood_polarity, 1);
        pin("0000");
        // A read between changes makes each dialog start from the device's latest bytes, so a
        // later change must not undo an earlier one.
        poll();
        choose(R.id.layout_setting_end_hood_entrance_type, 1);
        poll();
        seek(R.id.layout_setting_hood_lock_control_pulse_width, 30);
        poll();
        choose(R.id.layout_setting_pre_heater_model, 2);
        choose(R.id.layout_setting_hood_lock_logic, 1);
        poll();

        assertEquals("State: Normally closed", text(R.id.text_setting_bonnet_end_suspension_status));
        assertEquals("State: Positive input", text(R.id.text_setting_end_hood_entrance_type));
        assertEquals("30 x10ms", text(R.id.text_setting_hood_lock_control_pulse_width));
        assertEquals("Model 2", text(R.id.text_setting_pre_heater_model));
        assertEquals("Logic 1", text(R.id.text_setting_hood_lock_logic));
        // The 30 x10ms pulse is stored as 300 = 0x012C, a little-endian short at offset 42.
        assertEquals(300, ByteBuffer.wrap(device.settings).order(ByteOrder.LITTLE_ENDIAN).getShort(42));
    }

    @Test
    public void advancedSaveAndResetAreConfirmed() throws Exception {
        // Mode 2 is set before the screen reads, so the reset can be seen taking the mode back to
        // 0.
        device.settings[5] = 2;
        openAdvanced();
        click(R.id.butt_save_mobilizer);
        pin("0000");
        assertArrayEquals(device.settings, device.saved);
        assertEquals(string(R.string.text_mobilizer_date_save_toast), ShadowToast.getTextOfLatestToast());

        // The reset first asks for confirmation in a dialog with its own message.
        click(R.id.butt_default_mobilizer);
        assertEquals(string(R.string.text_dialog_reset_setting), message(latest()));
        ok(latest());
        assertEquals(string(R.string.text_mobilizer_date_reset), ShadowToast.getTextOfLatestToast());
        poll();
        assertEquals("State: Mode 0", text(R.id.text_setting_status_mode_value));
    }

    @Test
    public void radioRelaysSwitchPairAndAdd() throws Exception {
        // Two relay rows: relay 1 present, the second slot empty.
        statusWord(1 << 4 | 1 << 10);
        // Byte 20 marks relay 1 as present, so row 0 has a relay and row 1 is empty.
        device.settings[20] = 1;
        openAdvanced();
        click(R.id.switch_relay_enable_0);
        poll();                                 // the screen reads on while the PIN is asked
        pin("0000");
        // Once the relay is enabled, row 0's button offers to add, and row 1 must then offer to
        // untether.
        click(R.id.butt_add_relay_0);
        poll();
        assertTrue(checked(R.id.switch_relay_enable_0));
        assertEquals(string(R.string.text_menu_rele_off_tethering), text(R.id.butt_add_relay_1));

        click(R.id.butt_add_relay_1);
        click(R.id.switch_relay_enable_0);
        poll();
        assertFalse(checked(R.id.switch_relay_enable_0));
        assertEquals(string(R.string.text_menu_rele_add_relay), text(R.id.butt_add_relay_1));

        click(R.id.butt_add_relay_1);
        // Across the steps, enable, add, untether, disable and add again must go out as 29, 30,
        // 32, 29, 31.
        assertEquals(Arrays.asList(29, 30, 32, 29, 31), sent(29, 30, 31, 32));
        // Only bit 11 is checked, since the other bits of the word may change in between.
        assertEquals(1 << 11, statusWord() & 1 << 11);
    }

    @Test
    public void subHoodTethersOnAndOff() throws Exception {
        statusWord(1 << 12);
        // Byte 38 marks a sub-hood as present; the button therefore starts by offering to tether
        // it.
        device.settings[38] = 1;
        openAdvanced();
        assertEquals(string(R.string.text_menu_sub_hood_on_tethering), text(R.id.butt_add_sub_hood));
        click(R.id.butt_add_sub_hood);
        pin("0000");
        poll();
        assertEquals(string(R.string.text_menu_sub_hood_off_tethering), text(R.id.butt_add_sub_hood));
        click(R.id.butt_add_sub_hood);
        poll();
        // Tethering sends 38, and untethering sends 32.
        assertEquals(Arrays.asList(38, 32), sent(38, 32));
        assertEquals(string(R.string.text_menu_sub_hood_on_tethering), text(R.id.butt_add_sub_hood));
    }

    @Test
    public void subHoodShowsAgainWhenTheDeviceReportsItAgain() throws Exception {
        openAdvanced();                         // no sub-hood reported
        assertFalse(main.findViewById(R.id.butt_add_sub_hood).isShown());
        statusWord(1 << 12);
        poll();
        assertTrue(main.findViewById(R.id.butt_add_sub_hood).isShown());
    }

    @Test
    public void relayGoesIntoLoadingMode() throws Exception {
        statusWord(1 << 4 | 1 << 9);
        // Relay bits plus byte 20 set to 3 make row 0 offer its firmware update button.
        device.settings[20] = 3;
        openAdvanced();
        click(R.id.butt_update_firmware_0);
        pin("0000");
        assertTrue(message(latest()).startsWith(string(R.string.text_dialog_relay_loading_mode_on)));
        ok(latest());
        assertEquals(Arrays.asList(27, 28), sent(27, 28));
        // Entering loading mode ends the session, finishes MainActivity and opens the search
        // screen.
        assertLoggedOutForLoading();
    }

    @Test
    public void subHoodGoesIntoLoadingMode() throws Exception {
        statusWord(1 << 12);
        device.settings[38] = 3;
        openAdvanced();
        click(R.id.butt_update_sub_hood_firware);
        pin("0000");
        assertTrue(message(latest()).startsWith(string(R.string.text_dialog_sub_hood_loading_mode_on)));
        ok(latest());
        assertEquals(Arrays.asList(41, 42), sent(41, 42));
        assertLoggedOutForLoading();
    }

    // ---- application settings (drawer item_application) ----

    @Test
    public void languageChangeRestartsTheAppInThatLanguage() {
        SettingsActivity settings = openSettings();
        click(settings, "langType");
        // Picking a language calls restartApp, which exits the process; exits turns that exit into
        // a checked exception.
        exits(() -> {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Host.idle();
        });
        assertEquals("ru", PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("langType", null));
        // LocaleManager builds its context from the stored value, so the wrapped resources must
        // report the chosen language.
        assertEquals("ru", LocaleManager.getInstance().wrapContext(Host.app()).getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertRestartScheduled();
    }

    @Test
    public void requirePinIsStored() {
        SettingsActivity settings = openSettings();
        click(settings, "req_pin");
        assertTrue(Application.getSettingManager().isPinRequired());
        // A newly built SettingsActivity shows the switch checked, proving the value was
        // persisted.
        assertTrue(((SwitchPreference) openSettings().findPreference("req_pin")).isChecked());
    }

    @Test
    public void ringtoneIsPickedOnlyWithItsSwitchOn() {
        SettingsActivity settings = openSettings();
        Preference ringtone = settings.findPreference("notifications_ringtone");
        // While its switch is off, the ringtone row is disabled and clicking it starts nothing.
        assertFalse(ringtone.isEnabled());
        click(settings, "notifications_ringtone");
        assertNull(shadowOf(settings).getNextStartedActivityForResult());

        click(settings, "notifications_ringtone_state");
        assertTrue(ringtone.isEnabled());
        click(settings, "notifications_ringtone");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // An OK result without a picked ringtone sets the summary to the silent text.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(string(R.string.pref_ringtone_silent), ringtone.getSummary().toString());
    }

    @Test
    public void menuDefaultClearsTheSettingsAndRestarts() {
        SettingsActivity settings = openSettings();
        click(settings, "req_pin");
        // Menu default clears the stored settings and restarts: the PIN flag returns to false and
        // langType is removed.
        exits(() -> shadowOf(settings).clickMenuItem(R.id.menu_default));
        assertFalse(Application.getSettingManager().isPinRequired());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Host.app()).contains("langType"));
        assertRestartScheduled();
    }

    // ---- helpers ----

    private void open(int item) {
        // The connected MainActivity is created on the first call only, so later calls switch
        // drawer items on the same screen.
        if (controller == null) {
            controller = Host.connectedMain();
            main = controller.get();
        }
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
        Host.idle();
    }

    private void openAdvanced() throws Exception {
        open(R.id.item_adv_setting);
        poll();
    }

    private SettingsActivity openSettings() {
        open(R.id.item_application);
        // The application item starts SettingsActivity for a result; its intent is reused to build
        // the screen.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** The advanced screen reads the settings on its own timer thread; waits for the next read and its reply. */
    private void poll() throws InterruptedException {
        int reads = reads();
        // The 10 s deadline ends the wait if no read comes, so the test fails on its assertions
        // instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (reads() == reads && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling on each pass runs work the timer thread has posted, which may be what leads
            // to the next read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The reply is posted from that thread too.
        for (int i = 0; i < 4; i++) {
            // Four 50 ms pauses, each followed by idling, give the reply posted from the timer
            // thread time to reach the screen.
            Thread.sleep(50);
            Host.idle();
        }
    }

    private int reads() {
        return Collections.frequency(device.commands, 12);
    }

    private List<Integer> sent(Integer... codes) {
        // Working on a copy keeps retainAll from changing device.commands, while keeping order and
        // duplicates.
        List<Integer> out = new ArrayList<>(device.commands);
        out.retainAll(Arrays.asList(codes));
        return out;
    }

    private void statusWord(int word) {
        // The word occupies bytes 1 to 4, low byte first; for example, 1 << 12 = 4096 puts 0x10 in
        // byte 2.
        ByteBuffer.wrap(device.settings).order(ByteOrder.LITTLE_ENDIAN).putInt(1, word);
    }

    private int statusWord() {
        return ByteBuffer.wrap(device.settings).order(ByteOrder.LITTLE_ENDIAN).getInt(1);
    }

    private void click(int id) {
        // Idling after the click lets dialogs open and commands go out before the caller looks for
        // them.
        main.findViewById(id).performClick();
        Host.idle();
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void pin(String pin) {
        Dialog dialog = latest();
        type(dialog, R.id.editText_Pwd, pin);
        ok(dialog);
    }

    private void choose(int row, int index) {
        // The row's click opens a dialog with radio buttons; the button at this index is picked
        // and confirmed. A following PIN dialog is handled separately by pin.
        click(row);
        Dialog dialog = latest();
        ((RadioGroup) dialog.findViewById(R.id.dialog_fragment_radio_group)).getChildAt(index).performClick();
        ok(dialog);
    }

    private void seek(int row, int progress) {
        click(row);
        Dialog dialog = latest();
        ((SeekBar) dialog.findViewById(R.id.dialog_seekbar)).setProgress(progress);
        ok(dialog);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) main.findViewById(id)).isChecked();
    }

    private static String string(int id) {
        return Host.app().getString(id);
    }

    private void assertLoggedOutForLoading() {
        assertFalse(Application.getSessionManager().isLoggedIn());
        assertTrue(main.isFinishing());
        assertEquals(ActivityConnect.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    private static void click(SettingsActivity settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The root adapter lists every preference, categories included, so the index found here is
        // the position onItemClick expects.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                screen.onItemClick(settings.getListView(), null, i, 0);
                Host.idle();
                return;
            }
        }
        // This is reached only when no preference has the key, and the key becomes the failure
        // message.
        fail(key);
    }

    /** HelpMethods.restartApp ends the process; here a security manager refuses the exit so the JVM lives on. */
    private static void exits(Runnable action) {
        // The checks left empty let everything else run, including the reset in finally; only exit
        // is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            action.run();
            fail("no exit");
        } catch (RuntimeException e) {
            // The refused exit may arrive wrapped in other exceptions, so the cause chain is
            // followed to the SecurityException.
            Throwable t = e;
            while (!(t instanceof SecurityException) && t.getCause() != null) t = t.getCause();
            // The message must be "exit 0", the status the restart exits with.
            assertEquals("exit 0", t.getMessage());
        } finally {
            // The manager is always removed, so later tests can exit and set managers normally.
            System.setSecurityManager(null);
        }
    }

    private static void assertRestartScheduled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The restart alarm must be set for about one second from now, with 500 ms of slack.
        assertEquals(System.currentTimeMillis() + 1000, alarm.getTriggerAtMs(), 500);
        // The alarm's pending intent must start MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
