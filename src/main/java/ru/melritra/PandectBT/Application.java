/*
 * Sets up process-wide state once per process and hands it out through static getters.
 * attachBaseContext stores locale-wrapped resources first. onCreate then installs the crash
 * handler and logger, builds the session and setting managers, and creates the PandoraApi client
 * on an OkHttp-backed Retrofit. Each getter returns null until the step that fills it has run. As
 * a lifecycle listener, the class records each pause, and clears the session's device address when
 * the same activity resumes after more than ten minutes while a PIN is required.
 */
package ru.melritra.PandectBT;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.melritra.PandectBT.helper.ExceptionHandler;
import ru.melritra.PandectBT.helper.LocaleManager;
import ru.melritra.PandectBT.helper.LogSaver;
import ru.melritra.PandectBT.helper.NameManager;
import ru.melritra.PandectBT.helper.SessionManager;
import ru.melritra.PandectBT.helper.SettingManager;
import ru.melritra.PandectBT.internet.PandoraApi;

public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks
{
    /**
     * Static so any class can reach them through the getters; each is assigned only in onCreate.
     */
    private static Context            appContext;
    private static NameManager        nameManager;
    private static PandoraApi         pandoraApi;
    private static SessionManager     sessionManager;
    private static SettingManager     settingManager;
    private        Retrofit retrofit;

    /**
     * Written by onActivityPaused and read by onActivityResumed; onCreate seeds 0 and an empty
     * name, so the first resume finds no matching class.
     */
    private static long lastPausedNanos;
    private static String lastActivityClassName;
    /**
     * Set in attachBaseContext, which runs before onCreate, so it is available earlier than the
     * other statics.
     */
    private static Resources appResources;

    public static Resources getAppResources() {
        return appResources;
    }

    // true when more than ten minutes (6E11 ns) have passed since the last pause
    private boolean isIdleTooLong(final long nowNanos)
    {
        // The gap is divided as a double: an 11-minute pause gives 6.6E11 / 6E11 = 1.1 and counts
        // as idle, while exactly 10 minutes gives 1.0 and does not.
        return (nowNanos - lastPausedNanos) / 6E11 > 1.0;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static NameManager getNameManager() {
        return nameManager;
    }

    public static PandoraApi getPandoraApi() {
        return pandoraApi;
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static SettingManager getSettingManager() {
        return settingManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // wrap the context with the app locale before attaching it
        base = LocaleManager.getInstance().wrapContext(base);
        super.attachBaseContext(base);
        // applyLocale receives the wrapped context and its resources, not the ones originally
        // passed in.
        appResources = LocaleManager.getInstance().applyLocale(base, base.getResources());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // no-op
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // no-op
    }

    @Override
    public void onActivityPaused(Activity activity) {
        lastActivityClassName = activity.getClass().getName();
        // elapsedRealtimeNanos keeps counting while the device sleeps; System.nanoTime does not.
        lastPausedNanos = android.os.SystemClock.elapsedRealtimeNanos();
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        // Only a resume of the same activity class that paused last is checked; pausing one
        // activity and resuming another skips the idle test.
        if (lastActivityClassName.equals(activity.getClass().getName()))
        {
            if (isIdleTooLong(android.os.SystemClock.elapsedRealtimeNanos()))
            {
                if (settingManager.isPinRequired())
                {
                    sessionManager.clearDeviceAddress();
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // no-op
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // no-op
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // no-op
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // re-apply the app locale after a configuration change
        LocaleManager.getInstance().wrapContext(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Installed before the rest of setup, so an uncaught exception thrown later in onCreate
        // already reaches this handler.
        Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler.getInstance(getApplicationContext()));
        // activate logger
        new LogSaver(getApplicationContext());

        appContext = getApplicationContext();
        LocaleManager.getInstance().exemptHiddenApis();

        sessionManager = new SessionManager(getApplicationContext());
        settingManager = new SettingManager(getApplicationContext());

        settingManager.reloadLanguage();

        // The base URL is read once from the default shared preferences key loader_url, so a later
        // change has no effect until the process restarts; Retrofit rejects a base URL whose path
        // does not end in a slash.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("loader_url", "https://loader.example/"))
                .addConverterFactory(GsonConverterFactory.create());

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // A response may pause up to 60 seconds between reads, while opening the connection is
        // limited to 15 seconds.
        clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
        clientBuilder.connectTimeout(15L, TimeUnit.SECONDS);

        OkHttpClient client = clientBuilder.build();

        retrofit = builder
                .client(client)
                .build();

        pandoraApi = retrofit.create(PandoraApi.class);

        nameManager = new NameManager(getApplicationContext());


        registerActivityLifecycleCallbacks(this);
        lastPausedNanos = 0L;
        lastActivityClassName = "";
    }
}
