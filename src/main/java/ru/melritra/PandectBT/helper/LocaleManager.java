/*
 * Keeps the app's chosen UI language in effect. The language code is read from the "langType" key
 * in the default shared preferences. If nothing is stored, it falls back to the device language
 * when the app supports it and to a bundled default otherwise. wrapContext and applyLocale then
 * put that code into a Configuration, using a different API path for each SDK level. One lazily
 * created instance is shared through getInstance. exemptHiddenApis stands apart: it uses
 * reflection to call the runtime's hidden-API exemption method.
 */
package ru.melritra.PandectBT.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.melritra.PandectBT.R;

public class LocaleManager {
    private static LocaleManager instance;
    private LocaleManager() {
    }
    public static final String TAG = LocaleManager.class.getCanonicalName();

    /**
     * Synchronized so that two threads making the first call at once cannot create two instances.
     */
    public static synchronized LocaleManager getInstance() {
        if (instance == null) {
            instance = new LocaleManager();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public Resources applyLocale(Context context, Resources currentResources) {
        // From API 26 the locale is set on the Configuration returned by getConfiguration, the
        // default LocaleList is replaced, and the same Resources comes back. Older versions get a
        // new Resources built from the context's assets with the changed configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Locale locale = new Locale(getSavedLanguage(context));
            currentResources.getConfiguration().setLocale(locale);
            LocaleList.setDefault(new LocaleList(locale));
            return currentResources;
        } else {
            final Configuration currentConfig = currentResources.getConfiguration();
            currentConfig.locale = new Locale(getSavedLanguage(context));
            final DisplayMetrics currentDisplayMetrics = currentResources.getDisplayMetrics();
            return new Resources(context.getAssets(), currentDisplayMetrics, currentConfig);
        }
    }


    public String getSavedLanguage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultLocale = Locale.getDefault().getLanguage();

        // A stored choice always wins; only the fallback differs. Example: with no "langType"
        // stored and device language "de" missing from the values array, the result is
        // app_default_lang. A device language that is listed is returned as is.
        List<?> valuesList = Arrays.asList(context.getResources().getStringArray(R.array.pref_language_list_values));
        if (valuesList.contains(defaultLocale)) {
            return prefs.getString("langType", defaultLocale);
        } else {
            String appDefaultLocale = context.getResources().getString(R.string.app_default_lang);
            return prefs.getString("langType", appDefaultLocale);
        }
    }

    public void exemptHiddenApis() {
        // Hidden-API restrictions begin at API 28, so earlier versions return at once.
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        try {
            // The lookups go through reflection on Class itself. Any Throwable is caught and only
            // logged, so a failure leaves the app running without the exemption.
            Method forName = Class.class.getDeclaredMethod("forName", String.class);
            Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);

            Class<?> vmRuntimeClass = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
            Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", null);
            Method setHiddenApiExemptions = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions", new Class[]{String[].class});

            Object vmRuntime = getRuntime.invoke(null);
            // The single prefix "L" matches every class type descriptor.
            setHiddenApiExemptions.invoke(vmRuntime, new Object[]{new String[]{"L"}});
        } catch (Throwable e) {
            Log.e(TAG, "Reflect bootstrap failed:", e);
        }
    }


    public Context wrapContext(Context c) {
        String langName = getSavedLanguage(c);
        return createLocalizedContext(c, langName);
    }

    private Context createLocalizedContext(Context c, String langName) {
        Locale locale = new Locale(langName);
        // Also changes the process-wide default Locale, which affects formatting everywhere, not
        // only the returned context.
        Locale.setDefault(locale);

        Resources res = c.getResources();
        // Works on a copy. Only the pre-Lollipop branch writes it back, through
        // updateConfiguration on the existing Resources, and it then returns the same context.
        Configuration config = new Configuration(res.getConfiguration());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setConfigurationLocales(config, locale);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
            return c;
        }
        // The localized resources live only in the returned Context, so callers must use it in
        // place of the one they passed.
        c = c.createConfigurationContext(config);
        return c;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void setConfigurationLocales(Configuration config, Locale locale) {
        // LinkedHashSet keeps insertion order and drops repeats, so the target comes first and
        // each existing default follows once. Example: target ru with default list [en, ru] gives
        // [ru, en].
        Set<Locale> set = new LinkedHashSet<>();

        // bring the target locale to the front of the list
        set.add(locale);
        LocaleList llist = LocaleList.getDefault();
        for (int i = 0; i < llist.size(); i++) {
            set.add(llist.get(i));
        }
        Locale[] locales = set.toArray(new Locale[0]);
        config.setLocales(new LocaleList(locales));
    }
}
