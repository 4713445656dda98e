/*
 * Locks the PIN session when the process starts and again once no activity has been started for
 * 700 ms, and keeps any other activity's content hidden until the session is unlocked. Start and
 * stop callbacks keep a count of started activities. A stop that drops the count to zero posts a
 * delayed lock, and the next start cancels it. On resume, a locked activity other than PinActivity
 * hides its content and launches PinActivity, with openingPin stopping repeat launches until
 * PinActivity itself resumes.
 */
package com.calmenix.vacationscheduler;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.calmenix.vacationscheduler.security.PinSession;
import com.calmenix.vacationscheduler.ui.PinActivity;

public class VacationApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int startedActivities = 0;
    private boolean openingPin = false;

    /**
     * Rechecks the count when it runs, so it locks only if no activity has started during the
     * delay.
     */
    private final Runnable lockWhenBackgrounded = () -> {
        if (startedActivities == 0) {
            PinSession.lock();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        PinSession.lock();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        handler.removeCallbacks(lockWhenBackgrounded);

        startedActivities++;

        // Hide the content of any non-PIN activity while locked so it never shows before the PIN
        // screen. The content view is hidden, not the decor view, because the system makes the
        // decor view visible again after each start and resume.
        if (!(activity instanceof PinActivity) && !PinSession.isUnlocked()) {
            activity.findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof PinActivity) {
            // Clearing the flag here lets a later locked resume launch PinActivity again.
            openingPin = false;
            return;
        }

        if (PinSession.isUnlocked()) {
            activity.findViewById(android.R.id.content).setVisibility(View.VISIBLE);
            return;
        }

        activity.findViewById(android.R.id.content).setVisibility(View.INVISIBLE);

        if (!openingPin) {
            openingPin = true;

            Intent intent = new Intent(activity, PinActivity.class);
            intent.putExtra("returnToPrevious", true);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero so an unmatched stop cannot push the count negative.
        startedActivities = Math.max(0, startedActivities - 1);

        if (startedActivities == 0) {
            // A start within 700 ms removes this callback, so a short gap between activities does
            // not lock.
            handler.postDelayed(lockWhenBackgrounded, 700);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
