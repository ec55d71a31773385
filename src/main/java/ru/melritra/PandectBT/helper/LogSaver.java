/*
 * Starts a background logcat process that writes filtered log output to a new text file under the
 * app's folder on external storage. The file is created each time the class is constructed.
 * Nothing is started when external storage is not mounted.
 */
package ru.melritra.PandectBT.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class LogSaver {


    public LogSaver(Context context) {
        if (isExternalStorageMounted()) {
            String path = String.format("/Android/data/%s/files/", context.getPackageName());

            File root = new File(Environment.getExternalStorageDirectory().getPath());

            // The name includes the current time in milliseconds, so each construction writes to a
            // separate file.
            File logFile = new File(Environment.getExternalStorageDirectory().getPath() + path, "logcat" + System.currentTimeMillis() + ".txt");

            if(!root.exists()) {
                root.mkdir();
            }

            // create log folder
            if (!(logFile.getParentFile().isDirectory()) && !(logFile.getParentFile().mkdirs()))
                return;

            // clear the previous logcat and then write the new one to the file
            try {
                Runtime.getRuntime().exec("logcat -c");

                // exec returns without waiting. This process keeps writing to the file after the
                // constructor returns, limited by the tag and priority filter specs given.
                Runtime.getRuntime().exec(new String[]{
                        "logcat", "-f", logFile.getAbsolutePath(),
                        "-s", "BluetoothConnectService", "*:E", "*:W"
                });

            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

        } else {
            isExternalStorageReadable();
        }
    }
    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
