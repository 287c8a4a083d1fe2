/*
 * Wraps a context to build notifications that open MainActivity when tapped. On API 26 and later,
 * the constructor registers one channel with default importance, vibration on, lights off and
 * private lock-screen visibility. getAppNotification then builds on that channel. Earlier versions
 * use the channel-less builder. getManager fetches the system NotificationManager once and caches
 * it. The builder is returned unposted.
 */
package com.zalteno.fikisha.realestatetz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class NotificationHelper extends ContextWrapper {

    /**
     * Channel settings are fixed once the channel is created, so changing them on a device needs a
     * new id.
     */
    private static final String YEUNI_CHANNEL_ID = "com.ke.impsoft.scratch";
    private static final String YEUNI_CHANNEL_NAME = "Scratch";

    private NotificationManager notificationManager;

    /**
     * Field initializers run after super(base), so this already wraps the base context here.
     */
    Intent resultIntent = new Intent(this, MainActivity.class);

    /**
     * Request code 1 with FLAG_UPDATE_CURRENT makes every helper share a single pending intent and
     * update it in place.
     */
    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1 , resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    public NotificationHelper(Context base) {
        super(base);
        // Build.VERSION.SDK_INT >= 26
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
    }

    private void createChannel() {
        NotificationChannel yeuniChannel = new NotificationChannel(YEUNI_CHANNEL_ID, YEUNI_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        yeuniChannel.enableLights(false);
        yeuniChannel.enableVibration(true);
        yeuniChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // Runs on every construction. The system keeps an existing channel with this id rather
        // than adding a duplicate.
        getManager().createNotificationChannel(yeuniChannel);
    }

    public NotificationManager getManager() {
        if(notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * On API 26 and later, the channel's sound takes precedence over soundUri. setAutoCancel
     * dismisses the notification when it is tapped.
     */
    public Notification.Builder getAppNotification(String title, String body, Uri soundUri) {
        // The channel builder exists from API 26 on, as does the channel the constructor creates.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(getApplicationContext(), YEUNI_CHANNEL_ID)
                : new Notification.Builder(getApplicationContext()))
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.fikishalogotrans)
                .setSound(soundUri)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true);
    }

}
