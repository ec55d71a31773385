/*
 * A single process-wide crash handler; it does not install itself, and its caller must set it as
 * the default.
 */
package ru.melritra.PandectBT.helper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * Logs an uncaught exception, keeps its trace in a crash file next to the LogSaver files, then
 * passes it on to the handler that was installed before this one.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static ExceptionHandler instance;

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    private ExceptionHandler(Context context)
    {
        this.context = context.getApplicationContext();
        // Captured once, when the instance is first made. BackgroundTest resets the instance so
        // that it captures another handler.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static synchronized ExceptionHandler getInstance(Context context)
    {
        // Later calls return the first instance and ignore their context.
        if (instance == null)
            instance = new ExceptionHandler(context);
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        String trace = Log.getStackTraceString(throwable);
        Log.e("ExceptionHandler", trace);
        // The millisecond time in the name gives each crash its own file.
        try (FileWriter writer = new FileWriter(new File(context.getExternalFilesDir(null), "crash" + System.currentTimeMillis() + ".txt")))
        {
            writer.write(trace);
        }
        catch (Throwable e)
        {
            // Any failure while writing, even an Error, is only logged, so the exception is still
            // passed on below.
            Log.e("ExceptionHandler", "crash file not written", e);
        }
        if (previous != null)
            previous.uncaughtException(thread, throwable);
    }
}
