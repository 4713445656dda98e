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
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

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
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    private void allowReminders() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** Main menu, View Vacations, the first vacation. */
    private Activity openVacation() {
        MainActivity menu = openMainMenu().get();
        tap(menu, R.id.buttonViewVacations);
        Activity vacations = follow(menu).get();
        ((ListView) vacations.findViewById(R.id.listViewVacations)).performItemClick(null, 0, 0);
        return follow(vacations).get();
    }

    private void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        return LocalDate.of(year, month, day).atTime(hour, minute)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Fires the alarm as AlarmManager would and returns the notification that it posted. */
    private Notification fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void vacationReminderFiresOnTheSavedEndDateAtThePickedTime() throws Exception {
        allowReminders();
        saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        Activity details = openVacation();
        tap(details, R.id.buttonVacationAlerts);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        pickTime(18, 45);

        assertEquals("End reminder set for 06/10/2030 at 18:45", ShadowToast.getTextOfLatestToast());
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at(2030, 6, 10, 18, 45), alarm.getTriggerAtMs());
        Notification notification = fire(alarm);
        assertEquals("Paris Trip", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Paris Trip is ending today.", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void excursionReminderFiresOnItsDateAtThePickedTime() throws Exception {
        allowReminders();
        int vacationId = saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        saveExcursion("Louvre", "06/04/2030", vacationId);
        Activity vacation = openVacation();
        tap(vacation, R.id.buttonViewExcursions);
        Activity list = follow(vacation).get();
        ((ListView) list.findViewById(R.id.listViewExcursions)).performItemClick(null, 0, 0);
        Activity details = follow(list).get();
        tap(details, R.id.buttonExcursionAlert);
        pickTime(9, 5);

        assertEquals("Excursion reminder set for 06/04/2030 at 09:05", ShadowToast.getTextOfLatestToast());
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at(2030, 6, 4, 9, 5), alarm.getTriggerAtMs());
        Notification notification = fire(alarm);
        assertEquals("Louvre", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Louvre is scheduled for today.", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void alertsAskForMissingPermissionsFirst() {
        saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        Activity details = openVacation();
        tap(details, R.id.buttonVacationAlerts);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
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
        Activity details = openVacation();
        tap(details, R.id.buttonVacationAlerts);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        pickTime(9, 0);

        assertEquals("Choose a reminder time in the future.", ShadowToast.getTextOfLatestToast());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void eachRequestIdHoldsOneAlarmThatCancelFinds() {
        long later = System.currentTimeMillis() + 3_600_000;
        AlertScheduler.schedule(app, "vacation_1_start", "Paris Trip", "starting", later);
        AlertScheduler.schedule(app, "vacation_1_start", "Paris Trip", "starting", later + 60_000);
        AlertScheduler.schedule(app, "vacation_1_end", "Paris Trip", "ending", later);
        assertEquals(2, alarms.getScheduledAlarms().size());

        AlertScheduler.cancel(app, "vacation_1_start");
        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(later, left.get(0).getTriggerAtMs());
        assertTrue(shadowOf(left.get(0).operation).getSavedIntent().getDataString().endsWith("vacation_1_end"));
    }
}
