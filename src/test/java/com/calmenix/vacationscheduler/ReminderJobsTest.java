/*
 * Drives the reminder flow end to end through the app's screens under Robolectric, then inspects
 * the shadow alarm and notification managers. Each test grants the notification permission and
 * exact-alarm ability where it needs them, saves data with the base class's helpers, and taps an
 * alert button. It then answers the date dialog and the time picker and reads the latest toast and
 * the next scheduled alarm. A reminder is fired by sending its PendingIntent directly and letting
 * the looper settle, so its receiver can post the notification. The last test calls AlertScheduler
 * directly to check that one request id maps to one alarm.
 */
package com.calmenix.vacationscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import com.calmenix.vacationscheduler.notifications.AlertScheduler;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

/** Jobs 11 and 16: vacation and excursion reminders, and the notification when one falls due. */
public class ReminderJobsTest extends AppTestCase {
    /**
     * Shadow of the application's AlarmManager. It records every alarm that is set or cancelled,
     * so tests can read trigger times without waiting for them.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * Both grants are needed before an alert button goes on to its dialogs;
     * alertsAskForMissingPermissionsFirst shows what happens when either is missing.
     * setCanScheduleExactAlarms is static on the shadow, so it holds for the rest of the test.
     */
    private void allowReminders() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** Alerts on the first vacation, the dialog's button for start or end, then the time. */
    private void setVacationReminder(int dateButton, int hour, int minute) {
        tap(openFirstVacation(), R.id.buttonVacationAlerts);
        answerDialog(dateButton);
        pickTime(hour, minute);
    }

    private void pickTime(int hour, int minute) {
        // The time picker must be the latest dialog, so this works only after the date choice or
        // the excursion button has opened it. The positive click commits the picked hour and
        // minute.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets queued main-looper work, such as the toast and the alarm request, run before the
        // assertions read them.
        settle();
    }

    /** Fires the alarm as AlarmManager would and checks that it posted its reminder. */
    private void assertFiresNotification(ScheduledAlarm alarm, String title, String text) throws Exception {
        // Sending the alarm's operation stands in for the system delivering it at trigger time, so
        // the test never has to advance the clock to 2030.
        alarm.operation.send();
        settle();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification is expected, so a duplicate post or a stray earlier one fails
        // here.
        assertEquals(1, posted.size());
        assertEquals(title, posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    private static long at(int day, int hour, int minute) {
        // Builds trigger times in the system default zone, which is how the app is expected to
        // turn a local date and time into epoch milliseconds. For example, at(10, 18, 45) is 10
        // June 2030 at 18:45 local time.
        return LocalDate.of(2030, 6, day).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void vacationReminderFiresOnTheSavedEndDateAtThePickedTime() throws Exception {
        allowReminders();
        saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        // The neutral button picks the end date, as the toast and the trigger on day 10 confirm.
        setVacationReminder(DialogInterface.BUTTON_NEUTRAL, 18, 45);

        assertEquals("End reminder set for 06/10/2030 at 18:45", ShadowToast.getTextOfLatestToast());
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // RTC_WAKEUP means the trigger is wall-clock epoch milliseconds, which is why it is
        // compared directly with at().
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at(10, 18, 45), alarm.getTriggerAtMs());
        assertFiresNotification(alarm, "Paris Trip", "Paris Trip is ending today.");
    }

    @Test
    public void excursionReminderFiresOnItsDateAtThePickedTime() throws Exception {
        allowReminders();
        saveExcursion("Louvre", "06/04/2030", saveVacation("Paris Trip", "06/01/2030", "06/10/2030"));
        // The excursion's alert button goes straight to the time picker with no date dialog,
        // because an excursion has a single date.
        tap(openFirstRow(openExcursionList(), R.id.listViewExcursions), R.id.buttonExcursionAlert);
        pickTime(9, 5);

        assertEquals("Excursion reminder set for 06/04/2030 at 09:05", ShadowToast.getTextOfLatestToast());
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at(4, 9, 5), alarm.getTriggerAtMs());
        assertFiresNotification(alarm, "Louvre", "Louvre is scheduled for today.");
    }

    @Test
    public void alertsAskForMissingPermissionsFirst() {
        saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        Activity details = openFirstVacation();
        // With nothing granted yet, the tap asks for POST_NOTIFICATIONS before anything else.
        tap(details, R.id.buttonVacationAlerts);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With notifications allowed but exact alarms refused, the app opens the exact-alarm
        // settings screen instead, and in neither case does a dialog open.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        tap(details, R.id.buttonVacationAlerts);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                shadowOf(details).getNextStartedActivity().getAction());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aReminderTimeInThePastIsRefused() {
        allowReminders();
        saveVacation("Old Trip", "06/01/2020", "06/10/2020");
        // Dates in 2020 put any picked time in the past, so the app refuses it and schedules
        // nothing.
        setVacationReminder(DialogInterface.BUTTON_POSITIVE, 9, 0);

        assertEquals("Choose a reminder time in the future.", ShadowToast.getTextOfLatestToast());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void eachRequestIdHoldsOneAlarmThatCancelFinds() {
        // One hour ahead keeps every trigger in the future.
        long later = System.currentTimeMillis() + 3_600_000;
        AlertScheduler.schedule(app, "vacation_1_start", "Paris Trip", "starting", later);
        AlertScheduler.schedule(app, "vacation_1_start", "Paris Trip", "starting", later + 60_000);
        AlertScheduler.schedule(app, "vacation_1_end", "Paris Trip", "ending", later);
        // Two alarms, not three: the second schedule for vacation_1_start replaces the first, so
        // the request id is the alarm's identity.
        assertEquals(2, alarms.getScheduledAlarms().size());

        AlertScheduler.cancel(app, "vacation_1_start");
        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        // The remaining alarm's intent data ends with its request id, which is how cancel found
        // the start alarm and left the end one.
        assertTrue(shadowOf(left.get(0).operation).getSavedIntent().getDataString().endsWith("vacation_1_end"));
    }
}
