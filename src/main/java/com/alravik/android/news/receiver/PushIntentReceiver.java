/*
 * Turns each broadcast it receives into a notification on the news channel, titled and worded from
 * the intent's title and text extras. Tapping it opens the app and dismisses it.
 */
package com.alravik.android.news.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alravik.android.commonfrontend.R;

/**
 * Posts a notification for each push broadcast; tapping it opens the app.
 */
public class PushIntentReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH = "com.alravik.android.news.PUSH";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    private static final String CHANNEL_ID = "news";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not add a second one, so doing this on
        // every broadcast leaves a single news channel.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        // The launch intent opens the app; request code 0 for every notification means all of them
        // share one PendingIntent.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_TEXT))
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        // The millisecond clock cast to int keeps its low 32 bits, so notifications posted at
        // different milliseconds usually get different ids and stack instead of replacing each
        // other.
        manager.notify((int) System.currentTimeMillis(), notification);
    }
}
