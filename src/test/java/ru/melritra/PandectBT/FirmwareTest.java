/*
 * Robolectric tests covering the immobilizer info dialog, loading mode, the firmware update and
 * downloads. MainActivity enters loading mode and starts UpdateActivity. UpdateActivity takes an
 * UpdateFile and hands it to the service, which sends its parts to a FakeImmobilizer.
 * DownloadService fetches files from a FakeFirmwareServer. Static helpers build firmware files in
 * UpdateFile's layout, read them back through FileManager and drive screens, services and the file
 * picker. Tests idle between steps and assert on the fake's state, commands and parts, on toasts
 * and on the download notification; server and controller are stopped after each test.
 */
package ru.melritra.PandectBT;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import ru.melritra.PandectBT.DTO.ManufactureData;
import ru.melritra.PandectBT.DTO.UpdateFile;
import ru.melritra.PandectBT.activity.base.MainActivity;
import ru.melritra.PandectBT.activity.load.UpdateActivity;
import ru.melritra.PandectBT.helper.CRC32;
import ru.melritra.PandectBT.helper.FileManager;
import ru.melritra.PandectBT.internet.DownloadService;
import ru.melritra.PandectBT.stub.FakeFirmwareServer;
import ru.melritra.PandectBT.stub.FakeImmobilizer;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * Set only by loader(); null otherwise, so stop() skips it.
     */
    private FakeFirmwareServer server;
    /**
     * Set by main() and cleared by updateScreen() once that activity is paused, so stop() never
     * pauses it twice.
     */
    private ActivityController<MainActivity> controller;

    /** The bus is a static singleton that outlives each test's activities and services: every test gets a fresh one. */
    @Before
    @After
    public void freshBus() {
        Host.freshBus();
    }

    @After
    public void stop() {
        // A server already stopped by the test is nulled there, so it is not stopped again here.
        if (server != null) server.stop();
        // Pausing stops the control screen's polling thread.
        if (controller != null) controller.pause();
    }

    /** A firmware file in UpdateFile's layout: header, 8-byte meta (the version), length-prefixed parts, CRC-32. */
    static byte[] firmware(String version, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Sixteen zero bytes fill the header.
        out.write(new byte[16], 0, 16);
        // The version is padded with zeros or cut to 8 bytes: "1.1" becomes its 3 bytes plus 5
        // zeros.
        out.write(Arrays.copyOf(version.getBytes(), 8), 0, 8);
        for (byte[] part : parts) {
            // Each part length goes out as two bytes, low byte first: 30 gives 0x1E then 0x00. A
            // file with three 30-byte parts comes to 16 + 8 + 3 × 32 + 4 = 124 bytes.
            out.write(part.length);
            out.write(part.length >> 8);
            out.write(part, 0, part.length);
        }
        return withCrc(out.toByteArray());
    }

    static byte[] withCrc(byte[] body) {
        // The app's CRC32 helper runs over the whole body with a 0xFFFFFFFF start value.
        long crc = new CRC32().calculate(0xFFFFFFFF, body);
        byte[] data = Arrays.copyOf(body, body.length + 4);
        // The CRC is appended low byte first, as the four last bytes.
        for (int i = 0; i < 4; i++) data[body.length + i] = (byte) (crc >> 8 * i);
        return data;
    }

    /**
     * Creates the directory if needed and overwrites any earlier file of that name.
     */
    static File file(File dir, String name, byte[] data) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    static UpdateFile read(byte[] data) throws IOException {
        // Always writes the same files-dir path, so each call replaces the previous file; the
        // tests treat a null result as a rejected file.
        return FileManager.readUpdateFile(Host.app(), file(Host.app().getFilesDir(), "firmware.bin", data));
    }

    static byte[] part(int n) {
        // Thirty bytes all set to n, so parts can be told apart in device.parts.
        byte[] b = new byte[30];
        Arrays.fill(b, (byte) n);
        return b;
    }

    static void idle(int times) {
        // Several rounds let multi-step exchanges between service and fake run to their end.
        for (int i = 0; i < times; i++) Host.idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    private ActivityController<MainActivity> main(FakeImmobilizer device) {
        // Saves the fake's PIN under the test address before the activity is built, so the app can
        // use it on connect.
        Application.getSessionManager().saveValue(Host.ADDRESS, device.getPin());
        return controller = Host.connectedMain();
    }

    private static void drawer(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.navigationView);
        // Runs the navigation item as a tap would, then idles so its dialog or screen is shown.
        nav.getMenu().performIdentifierAction(item, 0);
        Host.idle();
    }

    /** The update screen as MainActivity opens it once the device is in loading mode; MainActivity goes to the background. */
    private UpdateActivity updateScreen(ActivityController<MainActivity> main) {
        // Ten rounds let the loading-mode exchange finish so MainActivity has started
        // UpdateActivity.
        idle(10);
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records the started activity, so it is built from the recorded intent;
        // pausing MainActivity first stops its polling.
        main.pause();
        controller = null;
        return Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
    }

    /** A logged-in device already in loading mode and the update screen opened with the file. */
    private static UpdateActivity updating(FakeImmobilizer device, byte[] firmware) throws IOException {
        // State 0 is what the fake reports after the loading-mode button in
        // updatesFromAPickedFile, so the device starts already in loading mode.
        device.state = 0;
        Application.getSessionManager().login(Host.ADDRESS, Host.NAME);
        Application.getSessionManager().saveValue(Host.ADDRESS, device.getPin());
        Host.service();
        Host.idle();
        // The parsed UpdateFile goes to the screen as the "file" extra, as the app's own flow
        // passes it.
        Intent intent = new Intent(Host.app(), UpdateActivity.class).putExtra("file", read(firmware));
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        Host.idle();
        return update;
    }

    private static Notification notification() {
        // The download notification is read back by its id, 400.
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(400);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return Host.app().getString(id);
    }

    /** The loader serves FOLDER/IMMO/version.bin; its URL reaches the app as the "loader_url" setting read at start. */
    private void loader(String version, byte[] data) throws IOException {
        File folder = new File(Host.app().getFilesDir(), "loader");
        file(new File(folder, "IMMO"), version + ".bin", data);
        server = new FakeFirmwareServer(folder).start();
        // The base URL is committed synchronously, then onCreate runs again because the app reads
        // this setting only at start.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("loader_url", server.baseUrl()).commit();
        Host.app().onCreate(); // the app start that reads the setting
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs(); // present on a device
    }

    private static Intent downloadStarted() {
        // Drains the started-services queue and returns the first DownloadService intent; others
        // are discarded, and null means none started.
        for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) return intent;
        }
        return null;
    }

    private static void download(ManufactureData manufacture) {
        Intent intent = new Intent(Host.app(), DownloadService.class).putExtra("manufacture", manufacture);
        // handleIntent runs the IntentService's work on the test thread, so its results are there
        // right after this call.
        Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
        Host.idle();
    }

    // ---- the jobs ----

    @Test
    public void immobilizerInfoShowsTheManufactureRecord() {
        FakeImmobilizer device = Host.device();
        device.serial = "1234567890";
        device.firmwareVersion = "2.5";
        drawer(main(device).get(), R.id.item_get_immob_manuf);
        // Command 25 goes out for the info item; the dialog shows the fake's serial, model and
        // version.
        assertTrue(device.commands.contains(25));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1234567890", ((TextView) dialog.findViewById(R.id.text_serial_number)).getText().toString().trim());
        assertEquals("IMMO-1", ((TextView) dialog.findViewById(R.id.text_device_model)).getText().toString().trim());
        assertEquals("2.5", ((TextView) dialog.findViewById(R.id.text_firmware_version)).getText().toString().trim());
    }

    @Test
    public void updatesFromAPickedFile() throws IOException {
        FakeImmobilizer device = Host.device();
        ActivityController<MainActivity> main = main(device);
        drawer(main.get(), R.id.item_to_mode_load);
        // The loading-mode button in the drawer's dialog sends the device into loading mode and
        // leads to UpdateActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.butt_dialog_to_load_mode).performClick();
        UpdateActivity update = updateScreen(main);
        assertEquals(0, device.state);
        pick(update, firmware("1.1", part(1), part(2), part(3)));
        idle(10);
        assertEquals(3, device.parts.size());
        assertArrayEquals(part(3), device.parts.get(2));
        assertEquals("3/3", text(update, R.id.text_update_progress));
        // Advancing the looper by the fake's PART_IDLE_MS after the last part brings the device to
        // state 1 and finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FakeImmobilizer.PART_IDLE_MS));
        Host.idle();
        assertEquals(1, device.state);
        assertTrue(update.isFinishing());
    }

    @Test
    public void downloadsAndUpdates() throws IOException {
        FakeImmobilizer device = Host.device();
        loader("1.1", firmware("1.1", part(1), part(2)));
        ActivityController<MainActivity> screen = main(device);
        MainActivity main = screen.get();
        drawer(main, R.id.item_to_mode_load);
        ShadowDialog.getLatestDialog().findViewById(R.id.butt_download_firmware).performClick();
        // The download button asks for storage permission with request code 100; the grant is then
        // delivered by calling the callback directly.
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The service intent that the granted permission started is run here by hand.
        Robolectric.buildIntentService(DownloadService.class, downloadStarted()).create().handleIntent();
        Host.idle();
        // The first request asks the server which firmware it has for IMMO.
        assertEquals("/api/firmware?name=IMMO", server.requests.get(0));
        // The update prompt lives in the framework fragment manager under the tag "Update",
        // showing the device's 1.0 against the downloaded 1.1.
        DialogFragment confirm = (DialogFragment) main.getFragmentManager().findFragmentByTag("Update");
        AlertDialog dialog = (AlertDialog) confirm.getDialog();
        assertEquals("1.0", ((TextView) dialog.findViewById(R.id.text_current_v)).getText().toString().trim());
        assertEquals("1.1", ((TextView) dialog.findViewById(R.id.text_downl_v)).getText().toString().trim());
        screen.recreate(); // a rotation re-creates the screen with the prompt
        Host.idle();
        // Fetched again from the new activity, since the old fragment went with the old activity.
        confirm = (DialogFragment) screen.get().getFragmentManager().findFragmentByTag("Update");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UpdateActivity update = updateScreen(screen);
        assertEquals("1.0", text(update, R.id.text_update_current_version));
        assertEquals("1.1", text(update, R.id.text_update_file));
        idle(10);
        assertEquals(2, device.parts.size());
        assertArrayEquals(part(2), device.parts.get(1));
    }

    @Test
    public void aNewerVersionWithMoreDigitsIsDownloaded() throws IOException {
        // The server holds 1.10 while the device reports 1.9; the fetch below shows 1.10 was
        // judged newer, not compared as text where "1.10" sorts before "1.9".
        loader("1.10", firmware("1.10", part(1)));
        ManufactureData manufacture = new ManufactureData();
        manufacture.setFirmwareType("IMMO".getBytes());
        manufacture.setFirmwareVersion("1.9".getBytes());
        download(manufacture);
        assertEquals("/files/IMMO/1.10.bin", server.requests.get(server.requests.size() - 1));
    }

    @Test
    public void opensForADeviceInLoadingModeAndHandsTheFileToTheService() throws IOException {
        FakeImmobilizer device = Host.device();
        // Opening the screen alone starts the transfer: the first part has already reached the
        // fake.
        UpdateActivity update = updating(device, firmware("1.1", part(1), part(2)));
        assertEquals("1.1", text(update, R.id.text_update_file));
        assertNotNull(update.getUpdateFile());
        assertArrayEquals(part(1), device.parts.get(0));
    }

    // ---- download: each failure ends with its message ----

    @Test
    public void downloadFailuresEndWithTheirMessage() throws IOException {
        FakeImmobilizer device = Host.device();
        loader("0.9", firmware("0.9", part(1)));
        MainActivity main = main(device).get();
        drawer(main, R.id.item_to_mode_load);
        ShadowDialog.getLatestDialog().findViewById(R.id.butt_download_firmware).performClick();
        // A denied permission only toasts; then, with no active network, a granted one toasts the
        // internet error and starts no download.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.text_error_download_service_permission), toast());
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(string(R.string.text_title_internet_error), toast());
        assertNull(downloadStarted());

        ManufactureData manufacture = new ManufactureData();
        manufacture.setFirmwareType("IMMO".getBytes());
        manufacture.setFirmwareVersion("1.0".getBytes());
        // The server's 0.9 is not newer than the device's 1.0, so the notification title says
        // there is no update.
        download(manufacture);
        assertEquals(string(R.string.text_title_download_not_update), notification().extras.getString(Notification.EXTRA_TITLE));
        byte[] bad = firmware("1.2", part(1));
        // Offset 30 lies inside the first part (its data starts at 16 + 8 + 2 = 26), so the flip
        // breaks the CRC and the download ends with the reading error.
        bad[30] ^= 1;
        // Written into the served folder, so 1.2 is the newer file the next download finds.
        file(new File(Host.app().getFilesDir(), "loader/IMMO"), "1.2.bin", bad);
        download(manufacture);
        assertEquals(string(R.string.text_error_download_service_reading_error), notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        server.stop();
        download(manufacture);
        assertEquals(string(R.string.text_error_download_service_internet_error), notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        // Already stopped, so stop() must not stop it again.
        server = null;
    }

    // ---- UpdateFile's layout and the part cursor ----

    @Test
    public void readsOnlyWholeFilesWithTheirCrc() throws IOException {
        // A second part of 3 bytes shows that each part's length comes from its own prefix.
        UpdateFile file = read(firmware("1.1", part(1), new byte[3]));
        assertEquals(2, file.getChunks().size());
        assertArrayEquals(new byte[3], file.getChunks().get(1));
        byte[] bad = firmware("1.1", part(1));
        // Flipping the last CRC byte is enough to reject the file.
        bad[bad.length - 1] ^= 1;
        assertNull(read(bad));
        byte[] cut = firmware("1.1", part(1));
        // Dropping 5 bytes removes the CRC and the part's last byte, then a fresh CRC is added:
        // the CRC matches, but the length prefix runs past the data, so reading still fails.
        assertNull(read(withCrc(Arrays.copyOf(cut, cut.length - 5))));
        assertNull(read(new byte[27]));
    }

    @Test
    public void thePartCursorGoesOnRepeatsAndStartsOver() throws IOException {
        // As traced here, mode 0 returns the next part, 1 repeats the last one, 2 starts over at
        // the first, and 0 past the end returns null.
        UpdateFile file = read(firmware("1.1", part(1), part(2)));
        assertArrayEquals(part(1), FileManager.getCommandData(file, 0));
        assertArrayEquals(part(1), FileManager.getCommandData(file, 1));
        assertArrayEquals(part(2), FileManager.getCommandData(file, 0));
        assertNull(FileManager.getCommandData(file, 0));
        assertArrayEquals(part(2), FileManager.getCommandData(file, 1));
        assertArrayEquals(part(1), FileManager.getCommandData(file, 2));
        // After the restart returned part 1, the index stands at 1.
        assertEquals(1, file.getIndex());
    }

    // ---- the service's answers to a refused part ----

    @Test
    public void aRefusedPartIsRetriedThreeTimesThenTheTransferStopsUntilTheLinkIsBack() throws IOException {
        FakeImmobilizer device = Host.device();
        // Four queued statuses answer the first part's four sends, so command 1 goes out once plus
        // three retries and no part is recorded.
        device.partStatus.addAll(Arrays.asList(20503, 20503, 20503, 20503));
        UpdateActivity update = updating(device, firmware("1.1", part(1), part(2), part(3)));
        idle(3);
        assertEquals(4, Collections.frequency(device.commands, 1));
        assertTrue(device.parts.isEmpty());
        // Once the link drops and comes back, the transfer resumes and all three parts arrive
        // while the screen stays open.
        device.dropLink();
        idle(3);
        assertFalse(update.isFinishing());
        assertEquals(3, device.parts.size());
    }

    @Test
    public void aPartRefusedWithRestartStartsOverFromTheFirst() throws IOException {
        FakeImmobilizer device = Host.device();
        // The first part is accepted and the second is answered with the restart status, so the
        // parts sent run part 1, part 1, part 2, part 3.
        device.partStatus.addAll(Arrays.asList(0, 21016));
        updating(device, firmware("1.1", part(1), part(2), part(3)));
        idle(10);
        assertEquals(4, device.parts.size());
        assertArrayEquals(part(1), device.parts.get(1));
        assertArrayEquals(part(3), device.parts.get(3));
    }

    @Test
    public void theLinkDroppedAfterTheLastPartEndsTheUpdate() throws IOException {
        FakeImmobilizer device = Host.device();
        UpdateActivity update = updating(device, firmware("1.1", part(1)));
        Host.idle();
        // With the only part already sent, an unreachable device and a dropped link finish the
        // screen.
        device.reachable = false;
        device.dropLink();
        Host.idle();
        assertTrue(update.isFinishing());
    }

    @Test
    public void fileErrorsDropTheFileWithTheirMessage() throws IOException {
        FakeImmobilizer device = Host.device();
        // The two queued statuses answer the two files that reach the device: the first gives the
        // format toast and drops the file, the last gives the compatibility toast.
        device.partStatus.addAll(Arrays.asList(21001, 21014));
        UpdateActivity update = updating(device, firmware("1.1", part(1)));
        assertEquals(string(R.string.text_title_error_file_format), toast());
        assertNull(update.getUpdateFile());
        assertEquals("", text(update, R.id.text_update_file));
        byte[] bad = firmware("1.2", part(1));
        bad[bad.length - 1] ^= 1;
        update.findViewById(R.id.button_choose_file).performClick();
        pick(update, bad);
        // The picked file with a broken CRC is rejected on reading, so its toast comes without a
        // send, which is why command 1 appears only twice.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(string(R.string.text_title_error_file_format), toast());
        update.findViewById(R.id.button_choose_file).performClick();
        pick(update, firmware("1.2", part(1)));
        assertEquals(string(R.string.text_title_error_file_compatible), toast());
        assertEquals(2, Collections.frequency(device.commands, 1));
        assertTrue(device.parts.isEmpty());
    }

    /** Answers the file picker the screen opened last with a file holding data. */
    private static void pick(UpdateActivity update, byte[] data) throws IOException {
        // The screen's chooser intent must be the latest activity started for a result; it is
        // answered with a file URI to stand for the user's pick.
        Intent chooser = shadowOf(update).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File file = file(Host.app().getFilesDir(), "picked.bin", data);
        shadowOf(update).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.idle();
    }
}
