/*
 * Reads and writes app settings in the default shared preferences, the same store LocaleManager
 * reads "langType" from. applyLanguage works out the language and saves it back, so later reads
 * find an explicit value. It then puts that language into the process default Locale and into this
 * context's resources.
 */
package ru.melritra.PandectBT.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

import ru.melritra.PandectBT.R;

public class SettingManager {

    Context context;
    // Создаем настройки по умолчанию
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public SettingManager(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor=prefs.edit();
    }

    public boolean clearSettings() {
        editor.clear();
        // Removes every key, including the saved language, and returns whether the write
        // succeeded.
        return editor.commit();
    }

    public boolean saveLanguage(String language) {
        editor.putString("langType", language);
        // commit changes
        return editor.commit();
    }

    public String getLanguage() {
        if (prefs != null) {
            // Unlike applyLanguage, this never falls back to the device language.
            return prefs.getString("langType",context.getResources().getString(R.string.pref_default_language));
        }
        return context.getResources().getString(R.string.pref_default_language);
    }

    public  void applyLanguage() {
        String default_lange = null;
        Locale locale0 = Locale.getDefault();
        // The device language is used only if Units lists it among the supported values. A stored
        // "langType" still wins either way.
        if (Units.getInstance().getLanguageValues().contains(locale0.getLanguage())) {
            default_lange  = prefs.getString("langType", locale0.getLanguage());
        } else {
            default_lange  = prefs.getString("langType", context.getResources().getString(R.string.pref_default_language));
        }
        //temp to pref
        saveLanguage(default_lange );
        // The language is stored before it is applied, so a later getLanguage returns it even with
        // no earlier choice.
        Locale locale = new Locale(default_lange );
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public boolean isKeepScreenOn() {
        return prefs.getBoolean("asdasdasdasd", true);
    }

    public boolean isPinRequired() {
        // Defaults to false when the key has never been written.
        return prefs.getBoolean("req_pin", false);
    }

    public void reloadLanguage() {
        applyLanguage();
    }

}
