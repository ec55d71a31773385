/*
 * Handles each start intent on the IntentService worker thread: it reads the device's
 * ManufactureData extra, asks the server for the newest firmware of that type, downloads it when
 * the server version is not older than the device's, saves it into the public Downloads folder,
 * parses it through FileManager and posts a LoadUpdateServiceEvent on EventBus. Progress and
 * outcome appear in a single notification that is replaced at every step. A "file" broadcast
 * carries downloadState 1 when work starts and 0 when it ends. Fields such as fileName,
 * manufacture and totalMegabytes are written by one step and read by later ones, so the order of
 * calls in onHandleIntent matters.
 */
package ru.melritra.PandectBT.internet;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.ManufactureData;
import ru.melritra.PandectBT.DTO.UpdateFile;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.FileManager;
import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.busEventClass.LoadUpdateServiceEvent;
import ru.melritra.PandectBT.helper.notif.MyNotificationManager;
import ru.melritra.PandectBT.internet.entity.Download;
import ru.melritra.PandectBT.internet.entity.FirmwareInfo;

public class DownloadService extends IntentService {

    private static String TAG = DownloadService.class.getName();
    /**
     * One id for every notification of this service, so each status, progress or result replaces
     * the one before.
     */
    private static int NOTIFICATION_ID = 400;
    /**
     * Set by downloadFirmware before saveBody builds the target file, and shown again in the
     * downloaded notification.
     */
    private String fileName = null;
    private UpdateFile updateFile;
    private ManufactureData manufacture;
    private FirmwareInfo firmwareInfo;
    private MyNotificationManager notificationManager;

    /**
     * Rewritten for every chunk in saveBody and read by showProgressNotification to print the
     * total size.
     */
    private int totalMegabytes;

    public DownloadService() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When the extra is missing, manufacture is null and downloadFirmware returns null at
        // once, so only the search notification and the 1-then-0 state broadcasts happen.
        manufacture = (ManufactureData) intent.getSerializableExtra("manufacture");
        notificationManager = new MyNotificationManager(this);
        // Channels exist only from Android O; the channel is created once and found by hasChannel
        // on later runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!notificationManager.hasChannel("DOWNLOAD_FILE_CHANNEL_ID")) {
                notificationManager.createChannel(getString(R.string.text_title_download_service_firmware), "DOWNLOAD_FILE_CHANNEL_ID",
                        NotificationManager.IMPORTANCE_MAX, true, HelpMethods.getThemeColor(this, R.attr.colorPrimary),
                        Notification.VISIBILITY_PUBLIC);
            }
        }
        // State 1 is broadcast before any network work so listeners can show that a check is
        // running.
        sendDownloadState(1);
        showStatusNotification(NOTIFICATION_ID, getString(R.string.text_title_download_service_search_firmware),
                getString(R.string.text_download_service_check_firmware), R.mipmap.ic_launcher, 2);
        // Null covers "no update", a network or parse failure, a save failure and a missing device
        // record; each failing path has already shown its own notification.
        File firmware = downloadFirmware();
        if (firmware != null) {
            updateFile = FileManager.readUpdateFile(Application.getAppContext(), firmware);
            // State 0 goes out after parsing, whether or not the file could be read.
            sendDownloadState(0);
            if(updateFile != null) {
                showDownloadedNotification();
                // The event carries both the parsed update and the device data it was fetched for.
                EventBus.getDefault().post(new LoadUpdateServiceEvent(updateFile, manufacture));
            }else {
                showStatusNotification(NOTIFICATION_ID, getString(R.string.text_title_error_download),
                        getString(R.string.text_error_download_service_reading_error), R.mipmap.ic_launcher, 2);
            }
        }else {
            sendDownloadState(0);
        }
    }

    /**
     * Broadcasts action "file" with extra downloadState: 1 when a run starts and 0 when it ends,
     * however it ends.
     */
    private void sendDownloadState(int i) {
        Intent intent = new Intent("file");
        intent.putExtra("downloadState", i);
        sendBroadcast(intent);
    }

    /**
     * Returns the saved firmware file, or null when there is no device data, no newer firmware, or
     * an error.
     */
    private File downloadFirmware() {
        if (manufacture != null) {
            // Zero bytes are removed from the raw firmware type before it becomes the "name" query
            // value.
            String firmwareType = new String (HelpMethods.removeZeroBytes(manufacture.getFirmwareType()));
            try {
                // This call only builds a request to log its URL and never runs it; the next call
                // builds a fresh one and executes it synchronously, which blocks the worker thread
                // and not the UI.
                Log.d(DownloadService.class.getName(), Application.getPandoraApi().getFirmwareInfo(firmwareType)
                        .request().url().toString());
                firmwareInfo = Application.getPandoraApi().getFirmwareInfo(firmwareType)
                        .execute().body();
                // A null or empty url or version counts as "no update" and falls to the else
                // branch below.
                if(firmwareInfo != null && firmwareInfo.getUrl() != null && firmwareInfo.getVersion() != null
                        && !firmwareInfo.getUrl().equals("") && !firmwareInfo.getVersion().equals("")) {
                    // download only when the server version is not older than the device one
                    if(compareVersions(new String(manufacture.getFirmwareVersion()).trim(), firmwareInfo.getVersion().trim()) <= 0) {
                        // The file name is the last path segment, e.g. ".../fw/a.bin" gives
                        // "a.bin"; a URL made only of slashes, such as "/", splits to an empty
                        // array and the version is used instead.
                        String[] fileNameSplit = firmwareInfo.getUrl().split("/");
                        if(fileNameSplit.length > 0) {
                            fileName = fileNameSplit[fileNameSplit.length - 1];
                        }else {
                            fileName = firmwareInfo.getVersion();
                        }
                        // The body is streamed, so saveBody reads it chunk by chunk instead of
                        // holding the whole file in memory.
                        ResponseBody response = Application.getPandoraApi().downloadFile(firmwareInfo.getUrl())
                                .execute().body();
                        return saveBody(response);
                    }else {
                        showStatusNotification(NOTIFICATION_ID, getString(R.string.text_title_download_not_update), "",
                                R.mipmap.ic_launcher, 2);
                    }
                }else {
                    showStatusNotification(NOTIFICATION_ID, getString(R.string.text_title_download_not_update), "",
                            R.mipmap.ic_launcher, 2);
                }
            }catch (Exception e) {
                // Any exception, whether network, parsing or a null body, ends up here and shows
                // the internet-error notification, then null is returned.
                e.printStackTrace();
                Log.e(DownloadService.class.getName(), e.getMessage());
                showStatusNotification(NOTIFICATION_ID, getString(R.string.text_title_error_download),
                        getString(R.string.text_error_download_service_internet_error), R.mipmap.ic_launcher, 2);
            }
        }
        return null;
    }

    /**
     * Compares dotted versions part by part, numbers as numbers (1.9 comes before 1.10) and any
     * other part as text; a missing part counts as 0.
     */
    private static int compareVersions(String left, String right) {
        // Splits on a literal dot, e.g. "1.10.2" into ["1", "10", "2"].
        String[] leftParts = left.split("\\."), rightParts = right.split("\\.");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            // Padding with "0" makes "1.2" and "1.2.0" compare equal.
            String l = i < leftParts.length ? leftParts[i] : "0", r = i < rightParts.length ? rightParts[i] : "0";
            // BigInteger keeps long digit runs from overflowing; when either part is not all
            // digits, plain string order applies, so "1a" sorts before "2".
            int result = l.matches("\\d+") && r.matches("\\d+") ? new BigInteger(l).compareTo(new BigInteger(r)) : l.compareTo(r);
            if (result != 0) return result;
        }
        return 0;
    }

    /**
     * Streams the body into Downloads/fileName in 4096-byte reads, updating the progress
     * notification along the way; returns the file, or null after an IOException.
     */
    private File saveBody(ResponseBody body) {
        byte[] fileReader = new byte[4096];

        // OkHttp reports -1 when the length is unknown; the percent guard below then keeps
        // progress at 0 and the total shows as 0 MB.
        long fileSize = body.contentLength();
        long fileSizeDownloaded = 0;
        InputStream inputStream = new BufferedInputStream(body.byteStream(), 8192);
        // FileOutputStream truncates any existing file of the same name, so a repeated download
        // overwrites it.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);
            long startTime = System.currentTimeMillis();
            int notificationLogCount = 1;

            while (true) {
                int read = inputStream.read(fileReader);

                if (read == -1) {
                    break;
                }
                fileSizeDownloaded += read;

                // The total is truncated and the downloaded amount rounded, e.g. 5,242,880 bytes
                // gives 5 MB and 1.6 MB downloaded shows as 2.
                totalMegabytes = (int) ((double) fileSize / Math.pow(1024, 2));
                double downloadMegabytes = Math.round((double) fileSizeDownloaded / Math.pow(1024, 2));
                // Multiplying before dividing keeps whole-percent precision in long arithmetic,
                // e.g. 2,621,440 of 5,242,880 bytes gives 50.
                int percent = fileSize > 0 ? (int)(100 * fileSizeDownloaded / fileSize) : 0;
                long currentTime = System.currentTimeMillis() - startTime;

                Download download = new Download();
                download.setTotalSize(totalMegabytes);

                // refresh the progress notification about once a second
                if (currentTime > 1000 * notificationLogCount) {
                    download.setCurrentSize((int) downloadMegabytes);
                    download.setProgress(percent);
                    showProgressNotification(download);
                    // The threshold grows by one second per refresh, not to the current time, so
                    // after a slow chunk that arrives at 3.5 s with a count of 2, the next refresh
                    // follows as soon as 3 s is passed.
                    notificationLogCount++;
                }
                outputStream.write(fileReader, 0, read);
            }
            // Streams are closed here only on success; the catch below closes them on failure and
            // ignores any error while closing.
            outputStream.flush();
            outputStream.close();
            inputStream.close();

            return file;

        } catch (IOException e) {
            try {
                inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException ignored) {
            }
            // Any read or write failure shows the file-saving error and returns null, so
            // onHandleIntent sends state 0 without parsing.
            showStatusNotification(NOTIFICATION_ID, getString(R.string.text_title_error_download),
                    getString(R.string.text_error_download_service_file_saving),
                            R.mipmap.ic_launcher, 2);
            return null;
        }
    }

    /**
     * The ticker string serves as both title and body, and text goes into the content info;
     * visibility 1 is Notification.VISIBILITY_PUBLIC and priority 2 is the maximum priority.
     */
    private void showStatusNotification(int notificationId, String ticker, String text, int icon, int priority) {
        Notification notification = notificationManager.buildNotification(icon, ticker, ticker, text, priority,
                1, "DOWNLOAD_FILE_CHANNEL_ID");
        notificationManager.showNotification(notification, notificationId);
    }

    private void showProgressNotification(Download download) {
        // Shows "current/total MB" as content info and a bar out of 100 filled to the download
        // percent.
        Notification notification = notificationManager.buildProgressNotification(R.mipmap.ic_launcher,
                getString(R.string.text_title_downloading), getString(R.string.text_title_downloading),
                download.getCurrentSize() + "/" + totalMegabytes + " MB", 2,
                1, 100, download.getProgress(), "DOWNLOAD_FILE_CHANNEL_ID");
        notificationManager.showNotification(notification, NOTIFICATION_ID);
    }

    private void showDownloadedNotification() {
        Download download = new Download();
        download.setProgress(100);
        // The progress notification is cancelled first, then the result is posted under the same
        // id; max and progress of 0 mean no bar is drawn.
        notificationManager.cancelNotification(NOTIFICATION_ID);
        Notification notification = notificationManager.buildProgressNotification(R.mipmap.ic_launcher,
                getString(R.string.text_title_downloaded), getString(R.string.text_title_downloaded),
                getString(R.string.text_download_service_file_name) + " " + fileName, 2, 1,
                0, 0, "DOWNLOAD_FILE_CHANNEL_ID");
        notificationManager.showNotification(notification, NOTIFICATION_ID);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Clears the service notification when the app's task is removed from recents.
        notificationManager.cancelNotification(NOTIFICATION_ID);
    }
}
