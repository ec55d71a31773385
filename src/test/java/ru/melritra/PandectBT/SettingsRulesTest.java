/*
 * Tests rules that need no device connection: HelpMethods.parseTelemetry0 on hand-built packets,
 * and the input checks in SettingDialogFragment, ChangePinCodeDialog and
 * ImportantSettingPinDialog. setUp hosts a Target fragment in a bare AppCompatActivity, and show
 * makes each dialog target it. Values accepted by a dialog therefore arrive in
 * Target.onActivityResult, and PIN outcomes arrive in its ISecureListener methods, where the
 * assertions read them. Refusals are seen only as toasts, read through ShadowToast, with the
 * dialog still showing.
 */
package ru.melritra.PandectBT;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.melritra.PandectBT.DTO.Telemetry0;
import ru.melritra.PandectBT.dialog.ChangePinCodeDialog;
import ru.melritra.PandectBT.dialog.ImportantSettingPinDialog;
import ru.melritra.PandectBT.dialog.SettingDialogFragment;
import ru.melritra.PandectBT.helper.HelpMethods;

/** parseTelemetry0's rules and the settings dialogs' own range and length checks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private AppCompatActivity activity;
    private Target target;

    /** Stands where the settings screens stand: the dialogs' target and PIN listener. */
    public static class Target extends Fragment implements ImportantSettingPinDialog.ISecureListener {
        /**
         * Stays null until a dialog delivers a result, which is how a refused input is detected.
         */
        Intent result;
        /**
         * Records which PIN callback fired last; a confirmation also records the command byte it
         * carried, such as "confirmed 5".
         */
        String pin;

        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { result = data; }
        @Override public void onPinConfirmed(byte command, byte[] data) { pin = "confirmed " + command; }
        @Override public void onPinIncorrect() { pin = "incorrect"; }
        @Override public void onCancelled() { pin = "cancelled"; }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        target = new Target();
        // commitNow attaches the fragment at once, so dialogs can target it right away.
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
    }

    // ---- parseTelemetry0 ----

    /** The stand-in's defaults: mode 0, level 50, ext level 3, roll -70, 3000 mV, block time 10 s, pulse 250, logic 1. */
    private static byte[] packet() {
        // Byte 45 is the optional trailing byte, and a 45-byte copy drops it. All unset bytes stay
        // 0.
        byte[] b = new byte[46];
        b[6] = 50; b[7] = 3; b[10] = -70;
        // 3000 is 0x0BB8, stored low byte first: 0xB8 at 14 and 0x0B at 15.
        b[14] = (byte) 3000; b[15] = (byte) (3000 >> 8);
        b[36] = 10;
        // As a Java byte, 250 becomes -6, so the parser must read this byte unsigned to return
        // 250.
        b[42] = (byte) 250;
        b[45] = 1;
        return b;
    }

    @Test
    public void telemetry0ReadsTheSettingsAndTheOptionalTrailingByte() {
        Telemetry0 t = HelpMethods.parseTelemetry0(packet());
        assertEquals(50, t.getPercent());            // reversed: 100 - 50
        assertEquals(4, t.getBeaconSensitivity()); // reversed: 7 - 3
        assertEquals(-70, t.getLimit());
        assertEquals(3000, t.getVoltage());
        assertEquals(10, t.getTimeout());
        assertEquals(250, t.getSubHood().getSignal());
        assertEquals(1, t.getHoodLockLogic());

        // Without the trailing byte, the packet still parses and the hood-lock logic reads as -1.
        assertEquals(-1, HelpMethods.parseTelemetry0(Arrays.copyOf(packet(), 45)).getHoodLockLogic());
        byte[] longBlock = packet();
        // A block time of 61 does not reject the packet; only the timeout comes back as -1, unlike
        // the fields in the next test.
        longBlock[36] = 61;
        assertEquals(-1, HelpMethods.parseTelemetry0(longBlock).getTimeout());
    }

    @Test
    public void telemetry0WithAnyValueOutOfItsRangeIsRejected() {
        // index, value: mode 3, level 101, ext level 8, accel < 0, pitch > 0, roll > 0, anti-hijack 3, 3301 mV
        int[][] outOfRange = {{5, 3}, {6, 101}, {7, 8}, {8, -1}, {9, 1}, {10, 1}, {13, 3}, {14, 3301 & 0xFF, 15, 3301 >> 8}};
        // Each row holds index and value pairs applied to a fresh packet, so only one field is
        // ever out of range. The voltage row writes two bytes: 3301 = 0x0CE5, giving 0xE5 at 14
        // and 0x0C at 15.
        for (int[] field : outOfRange) {
            byte[] b = packet();
            for (int i = 0; i < field.length; i += 2) b[field[i]] = (byte) field[i + 1];
            // The failure message names the row's first index, which shows which field was not
            // rejected.
            assertNull("byte " + field[0], HelpMethods.parseTelemetry0(b));
        }
        // A null packet must give null rather than throw.
        assertNull(HelpMethods.parseTelemetry0(null));
    }

    // ---- dialogs ----

    @Test
    public void settingDialogRefusesAValueOutOfItsRange() {
        SettingDialogFragment dialog = show(SettingDialogFragment.newInstance("Battery", "mV", false, false, 3000, 3300, 0));
        EditText field = view(dialog, R.id.fragment_setting_edittext);
        field.setText("3301");
        ok(dialog);
        // The toast gives the allowed range as (0,3300), matching the last two numeric arguments.
        assertEquals("Value out of range (0,3300)", ShadowToast.getTextOfLatestToast());
        // Sending from the keyboard runs the same check: a second toast, no result, and the dialog
        // stays open.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(target.result);
        assertTrue(dialog.getDialog().isShowing());

        // The upper bound itself is accepted and delivered as the value extra.
        field.setText("3300");
        ok(dialog);
        assertEquals(3300, target.result.getIntExtra(SettingDialogFragment.valueKey, 0));
    }

    @Test
    public void settingDialogWarnsAtItsMaximum() {
        // The dialog here shows a seek bar, and reaching its maximum must show the warning text.
        SettingDialogFragment dialog = show(SettingDialogFragment.newInstance("Motion", "%", false, true, 50, 100, 0));
        SeekBar seekBar = view(dialog, R.id.dialog_seekbar);
        seekBar.setProgress(100);
        assertEquals(View.VISIBLE, view(dialog, R.id.dialog_text_error).getVisibility());
        // One step below the maximum hides the warning again.
        seekBar.setProgress(99);
        assertEquals(View.GONE, view(dialog, R.id.dialog_text_error).getVisibility());
    }

    @Test
    public void changePinRefusesShortMismatchedAndUnchangedPins() {
        ChangePinCodeDialog dialog = show(ChangePinCodeDialog.newInstance("pin"));
        // Each row holds the old PIN, the new PIN, the confirmation and the expected toast. The
        // same dialog is reused, since a refusal leaves it open.
        String[][] refused = {
                {"000", "1234", "1234", "The PIN must be 4 digits"},
                {"0000", "1234", "1235", "PIN and confirmation do not match"},
                {"0000", "0000", "0000", "The new PIN must differ from the old one"}};
        for (String[] entry : refused) {
            pins(dialog, entry[0], entry[1], entry[2]);
            ok(dialog);
            assertEquals(entry[3], ShadowToast.getTextOfLatestToast());
        }
        // The keyboard send action on the confirmation field goes through the same checks as the
        // OK button.
        pins(dialog, "0000", "1234", "4321");
        ((EditText) view(dialog, R.id.editText_conf_password)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("PIN and confirmation do not match", ShadowToast.getTextOfLatestToast());
        assertNull(target.result);
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void importantSettingPinNeedsFourDigitsAndTheStoredPin() {
        Application.getSessionManager().login(Host.ADDRESS, Host.NAME);
        // The dialog compares the typed PIN with the value stored for the session's address.
        Application.getSessionManager().saveValue(Host.ADDRESS, "1234");
        ImportantSettingPinDialog dialog = show(ImportantSettingPinDialog.newInstance(target, "title", (byte) 5, new byte[]{1}));
        ((EditText) view(dialog, R.id.editText_Pwd)).setText("123");
        ok(dialog);
        assertEquals("The PIN must be 4 digits", ShadowToast.getTextOfLatestToast());
        // A three-digit PIN is refused before any comparison, so no callback fires.
        assertNull(target.pin);

        ((EditText) view(dialog, R.id.editText_Pwd)).setText("4321");
        ok(dialog);
        assertEquals("incorrect", target.pin);
        // A wrong PIN calls onPinIncorrect and dismisses the dialog; after that getDialog may be
        // null, hence the guard.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());

        // A new instance is needed because the previous one has been dismissed.
        dialog = show(ImportantSettingPinDialog.newInstance(target, "title", (byte) 5, new byte[]{1}));
        ((EditText) view(dialog, R.id.editText_Pwd)).setText("1234");
        ok(dialog);
        // The correct PIN passes the command byte given to newInstance on to onPinConfirmed.
        assertEquals("confirmed 5", target.pin);
    }

    private <T extends DialogFragment> T show(T dialog) {
        // Request code 1 sends the dialog's result to Target.onActivityResult.
        dialog.setTargetFragment(target, 1);
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // Idling lets the show transaction run, so getDialog and its views exist before the test
        // looks them up.
        Host.idle();
        return dialog;
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V view(DialogFragment dialog, int id) {
        // The unchecked cast fails only at the caller's assignment, if the view type does not
        // match.
        return (V) dialog.getDialog().findViewById(id);
    }

    /**
     * The dialog must be an AlertDialog with a positive button; idling afterwards lets any
     * dismissal or result delivery finish.
     */
    private static void ok(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * All three fields are set before OK is pressed, so each attempt replaces the previous text
     * completely.
     */
    private static void pins(DialogFragment dialog, String old, String pin, String confirm) {
        ((EditText) view(dialog, R.id.editText_old_password)).setText(old);
        ((EditText) view(dialog, R.id.editText_new_password)).setText(pin);
        ((EditText) view(dialog, R.id.editText_conf_password)).setText(confirm);
    }
}
