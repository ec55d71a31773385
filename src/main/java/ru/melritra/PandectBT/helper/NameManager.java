/*
 * Stores device names in the private preferences file "NameDevices" under keys chosen by the
 * caller. Every write is committed synchronously.
 */
package ru.melritra.PandectBT.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class NameManager {

    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    int counter = 0;

    public NameManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("NameDevices", 0);
        editor = prefs.edit();

    }

    /**
     * Returns the given fallback when the key is absent, and null only when prefs is null.
     */
    public String getName(String key, String defaultNmae) {
        if (prefs != null) {
            if (prefs.contains(key)) {
                return prefs.getString(key, defaultNmae);
            } else {
                return defaultNmae;
            }
        }
        return null;
    }

    public void removeName(String key) {
        editor.remove(key);
        // commit writes to disk before it returns, which blocks the calling thread.
        editor.commit();
    }

    public void saveName(String key, String name) {
        editor.putString(key, name);
        // commit changes
        editor.commit();
    }


}
