/*
 * Turns a fired alarm into a notification. It reads the title and message extras that
 * AlertScheduler put on the intent and posts them on the app's own channel.
 */
package com.calmenix.vacationscheduler.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calmenix.vacationscheduler.R;

/**
 * Receives the alarms that AlertScheduler sets and posts the reminder with their title and message.
 */
public class AlertReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "travel_reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not add a second one, so this runs on
        // every alarm to be sure the channel exists before posting.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Travel reminders",
                NotificationManager.IMPORTANCE_DEFAULT));
        // setAutoCancel clears the reminder once the user taps it.
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(intent.getStringExtra(AlertScheduler.EXTRA_TITLE))
                .setContentText(intent.getStringExtra(AlertScheduler.EXTRA_MESSAGE))
                .setAutoCancel(true)
                .build();
        // One notification per request id, so a later reminder does not replace another's.
        manager.notify(intent.getData().getSchemeSpecificPart().hashCode(), notification);
    }
}
