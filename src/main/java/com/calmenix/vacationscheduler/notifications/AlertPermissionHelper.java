/*
 * Checks the two things a reminder needs, permission to post notifications and to schedule exact
 * alarms, and asks for at most one of them per call. Callers go on to schedule only when it
 * returns true.
 */
package com.calmenix.vacationscheduler.notifications;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Checks that reminders can be posted, and asks for what is missing.
 */
public final class AlertPermissionHelper {
    /**
     * Request code sent with the notification permission request; the user's answer comes back to
     * the activity's onRequestPermissionsResult under this code.
     */
    private static final int REQUEST_NOTIFICATIONS = 1001;

    private AlertPermissionHelper() {
    }

    /**
     * True when reminders can be posted. Otherwise it asks for the notification permission
     * (Android 13+) or opens the exact-alarm settings (Android 12+) and returns false, so the user
     * taps again once it is granted.
     */
    public static boolean ensurePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATIONS);
            return false;
        }
        // Reached only once notifications are allowed, so a user missing both grants them over two
        // taps; the settings screen opens on this app's own entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !activity.getSystemService(AlarmManager.class).canScheduleExactAlarms()) {
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + activity.getPackageName())));
            return false;
        }
        return true;
    }
}
