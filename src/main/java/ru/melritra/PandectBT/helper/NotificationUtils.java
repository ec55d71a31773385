/*
 * Wraps the system NotificationManager to build and post notifications and to manage channels. On
 * Android 8.0 and later a notification's sound, vibration and importance come from its channel, so
 * the channel should exist before its id is given to buildNotification. The priority argument
 * matters only on older versions. createChannel, deleteAllChannels and channelExists use channel
 * APIs that exist only from API 26.
 */
package ru.melritra.PandectBT.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import java.util.List;

public class NotificationUtils extends ContextWrapper {

    private Context context;
    NotificationManager notificationManager;

    public NotificationUtils(@NonNull Context base) {
        super(base);
        this.context = base;
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Notification buildNotification(int icon, String title, String text, String contentInfo, int priority, int visibility, PendingIntent pendingIntent, String channel) {

        // The builder ignores the channel id before API 26.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channel);

        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setVisibility(visibility);
        notificationBuilder.setContentInfo(contentInfo);
        notificationBuilder.setPriority(priority);
        notificationBuilder.setContentIntent(pendingIntent);


        return notificationBuilder.build();
    }

    public void deleteAllChannels(){
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        for (NotificationChannel channel:channels) {
            // Removes every channel of this app, so the next createChannel call for an id builds
            // it again with the new settings.
            notificationManager.deleteNotificationChannel(channel.getId());
        }
    }

    public void showNotification(Notification notification, int serviceId){
        // A repeated serviceId replaces the notification already shown under that id instead of
        // adding a second one.
        notificationManager.notify(serviceId, notification);
    }

    public void createChannel(String channelName, String channelId, int channelPriority, boolean enableLights, int lightColor, boolean enableVibration, boolean soundNotification, Uri soundUri, int mode){

        // The system keeps the sound, vibration and light settings of an existing channel with the
        // same id, so changing them requires deleting the channel first.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelPriority);
        notificationChannel.enableLights(enableLights);
        notificationChannel.enableVibration(enableVibration);
        if(enableVibration){
            // The pattern comes from HelpMethods. Passing null when vibration is off clears any
            // pattern.
            notificationChannel.setVibrationPattern(HelpMethods.DEFAULT_DELAY_MILLIS);
        }else{
            notificationChannel.setVibrationPattern(null);
        }
        notificationChannel.setLightColor(lightColor);
        notificationChannel.setLockscreenVisibility(mode);
        if (soundNotification) {
            notificationChannel.setSound(soundUri, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build());
        }else{
            // A null uri and null attributes make the channel silent.
            notificationChannel.setSound(null, null);
        }

        notificationManager.createNotificationChannel(notificationChannel);

    }

    public boolean channelExists(String channelId){
        // null means the id was never created or has been deleted.
        return notificationManager.getNotificationChannel(channelId) != null;
    }




}
