/*
 * Sets and clears reminder alarms keyed by a caller-chosen request id string. schedule sets an
 * exact wake-up alarm whose broadcast reaches AlertReceiver, and cancel removes it; both build the
 * same intent so the system matches the same PendingIntent.
 */
package com.calmenix.vacationscheduler.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Schedules one exact alarm per request id; AlertReceiver posts its notification when it fires.
 */
public final class AlertScheduler {
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_MESSAGE = "message";

    private AlertScheduler() {
    }

    /**
     * Scheduling the same request id again replaces the earlier alarm. A refused exact alarm
     * throws SecurityException, which the caller shows.
     */
    public static void schedule(Context context, String requestId, String title, String message,
                                long triggerAtMillis) {
        // A time now or in the past, such as triggerAtMillis equal to the current clock, is
        // refused before anything is scheduled.
        if (triggerAtMillis <= System.currentTimeMillis()) {
            throw new IllegalArgumentException("Choose a reminder time in the future.");
        }
        Intent intent = alertIntent(context, requestId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MESSAGE, message);
        // All alarms share request code 0 and differ only by the intent data. FLAG_UPDATE_CURRENT
        // overwrites the extras of this id's existing PendingIntent, so a new title or message
        // takes effect.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        context.getSystemService(AlarmManager.class)
                .setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pending);
    }

    public static void cancel(Context context, String requestId) {
        // FLAG_NO_CREATE returns null instead of making a PendingIntent when none exists for this
        // id, so cancelling an id that was never scheduled does nothing.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                alertIntent(context, requestId),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending != null) {
            context.getSystemService(AlarmManager.class).cancel(pending);
            pending.cancel();
        }
    }

    /**
     * The request id is the intent's data, so each id has its own PendingIntent and alarm.
     */
    private static Intent alertIntent(Context context, String requestId) {
        return new Intent(context, AlertReceiver.class)
                .setData(Uri.fromParts("alert", requestId, null));
    }
}
