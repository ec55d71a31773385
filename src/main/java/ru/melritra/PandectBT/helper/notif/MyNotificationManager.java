/*
 * Wraps the system notification service, looked up once from the given context, so callers can
 * check for and create a channel, build a plain or a progress notification, post it under an
 * integer id and later cancel it by that id. Both builders fill fields the same way: a zero icon
 * and empty strings are skipped, the third text goes into the content-info slot, and auto-cancel
 * is always on. The channel methods use NotificationChannel, which exists only from Android O (API
 * 26), so callers guard them with an SDK check, as DownloadService does.
 */
package ru.melritra.PandectBT.helper.notif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

public class MyNotificationManager extends ContextWrapper {
    private Context context;
    /**
     * Length at which a ticker text gets BigTextStyle attached; a 20-character ticker qualifies
     * and a 19-character one does not.
     */
    private int bigTextThreshold = 20;
    NotificationManager notificationManager;

    public MyNotificationManager(Context base) {
        super(base);
        this.context = base;
        // Every method works through this one service handle rather than looking it up again.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * True when the system already holds a channel with this id, so callers can skip creating it.
     */
    public boolean hasChannel(String channelId) {
        if (notificationManager.getNotificationChannel(channelId) != null) {
            return true;
        }else {
            return false;
    }}

    /**
     * Light, colour and lockscreen visibility are set on the channel before it is registered; the
     * system applies a channel's settings to every notification posted to it.
     */
    public void createChannel(String name, String channelId, int importance, boolean lights_enabled, int light_color, int lockscreenVisibility) {
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.enableLights(lights_enabled);
        channel.setLightColor(light_color);
        channel.setLockscreenVisibility(lockscreenVisibility);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * contextText becomes the body line and tickerText the content info; the result is only built
     * here and is shown by showNotification.
     */
    public Notification buildNotification(int icon, String contentTitle, String contextText,
                                          String tickerText, int priority, int visibility, String channelId) {
        Notification notify;
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context, channelId);
        // An icon of 0 means none is set, so the caller must pass a real resource for the
        // notification to be postable.
        if(icon != 0) {
            notifBuilder.setSmallIcon(icon);
        }
        if (!TextUtils.isEmpty(contentTitle)) {
            notifBuilder.setContentTitle(contentTitle);
        }
        if (!TextUtils.isEmpty(contextText)) {
            notifBuilder.setContentText(contextText);
        }
        if (!TextUtils.isEmpty(tickerText)) {
            notifBuilder.setContentInfo(tickerText);
            // The check uses >=, so exactly bigTextThreshold characters already switches the
            // style.
            if (tickerText.length() >= bigTextThreshold) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                notifBuilder.setStyle(bigTextStyle);
            }

        }
        notifBuilder.setVisibility(visibility);

        // Auto-cancel removes the notification when the user taps it.
        notifBuilder.setAutoCancel(true);
        notifBuilder.setPriority(priority);
        notify = notifBuilder.build();
        return notify;
    }

    public Notification buildProgressNotification(int icon, String contentTitle, String contextText,
                                          String tickerText, int priority, int visibility, int max,
                                          int progress, String channelId) {
        Notification notify;
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context, channelId);
        if(icon != 0) {
            notifBuilder.setSmallIcon(icon);
        }
        if (!TextUtils.isEmpty(contentTitle)) {
            notifBuilder.setContentTitle(contentTitle);
        }
        if (!TextUtils.isEmpty(contextText)) {
            notifBuilder.setContentText(contextText);
        }
        if (!TextUtils.isEmpty(tickerText)) {
            notifBuilder.setContentInfo(tickerText);
            if (tickerText.length() >= bigTextThreshold) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                notifBuilder.setStyle(bigTextStyle);
            }

        }
        notifBuilder.setVisibility(visibility);

        notifBuilder.setAutoCancel(true);
        notifBuilder.setPriority(priority);
        // Determinate bar out of max; passing max 0 and progress 0, as the downloaded notification
        // does, shows no bar at all.
        notifBuilder.setProgress(max, progress, false);
        notify = notifBuilder.build();
        return notify;
    }
    /**
     * Posting with an id that is already shown replaces that notification instead of adding a
     * second one.
     */
    public void showNotification(Notification notification, int id) {
        notificationManager.notify(id, notification);
    }

    /**
     * Always reports true; nothing here tells whether a notification with that id was showing.
     */
    public boolean cancelNotification(int id) {
        notificationManager.cancel(id);
        return true;
    }
}
