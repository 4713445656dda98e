/*
 * Covers the vacation list, the details form, edit, delete and share through the activities,
 * checking both the screens and the stored rows. fill types all four fields and taps save, so each
 * call is one save attempt, and field errors are read back from the EditTexts. Some set-up goes
 * around the screens to reach the states under test, such as scheduling an alarm with
 * AlertScheduler or deleting an excursion through the DAO.
 */
package com.calmenix.vacationscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;

import com.calmenix.vacationscheduler.entities.Vacation;
import com.calmenix.vacationscheduler.notifications.AlertScheduler;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 6-10: list and search, add, edit, delete and share vacations. */
public class VacationJobsTest extends AppTestCase {

    private Vacation vacation(int id) {
        return onDatabase(() -> database().vacationDAO().getVacationById(id));
    }

    private List<Vacation> vacations() {
        return onDatabase(() -> database().vacationDAO().getAllVacations());
    }

    private Activity openNewVacation() {
        Activity list = openVacationList().get();
        tap(list, R.id.buttonAddVacation);
        return follow(list).get();
    }

    private void fill(Activity details, String title, String start, String end) {
        type(details, R.id.editTextVacationTitle, title);
        type(details, R.id.editTextHotel, "Hotel Lutetia");
        type(details, R.id.editTextStartDate, start);
        type(details, R.id.editTextEndDate, end);
        tap(details, R.id.buttonSaveVacation);
    }

    private static String error(Activity screen, int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        // getError is null when the field shows no error, so null here means the field passed
        // validation.
        return error == null ? null : error.toString();
    }

    @Test
    public void listShowsSavedVacationsAndSearchesTitles() {
        ActivityController<? extends Activity> controller = openVacationList();
        Activity list = controller.get();
        assertEquals("No vacations yet. Tap Add Vacation to get started.", text(list, R.id.textViewEmptyVacations));

        saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        saveVacation("Rome Getaway", "07/01/2030", "07/05/2030");
        // Pausing and resuming makes the list reload, so vacations saved after it opened appear.
        controller.pause().resume();
        settle();
        // Each row shows the title, a newline, then the start and end dates joined by " - ".
        assertEquals(List.of("Paris Trip\n06/01/2030 - 06/10/2030", "Rome Getaway\n07/01/2030 - 07/05/2030"),
                rows(list, R.id.listViewVacations));

        SearchView search = list.findViewById(R.id.searchViewVacations);
        // The query is trimmed and matched without regard to case, so "  rome " finds Rome
        // Getaway.
        search.setQuery("  rome ", false);
        settle();
        assertEquals(List.of("Rome Getaway\n07/01/2030 - 07/05/2030"), rows(list, R.id.listViewVacations));
        // A blank query counts as no filter and shows both vacations again.
        search.setQuery("   ", false);
        settle();
        assertEquals(2, rows(list, R.id.listViewVacations).size());
        search.setQuery("Lisbon", false);
        settle();
        assertTrue(rows(list, R.id.listViewVacations).isEmpty());
        // When a search hides every row, the empty message switches from the no-data text to a
        // no-match text.
        assertEquals("No vacations match your search.", text(list, R.id.textViewEmptyVacations));
    }

    @Test
    public void addVacationSavesItAndRefusesMissingOrMisorderedFields() {
        Activity details = openNewVacation();
        // A title made only of a space counts as missing.
        fill(details, " ", "06/01/2030", "06/10/2030");
        assertEquals("Enter a vacation title.", error(details, R.id.editTextVacationTitle));
        // Equal start and end dates are refused, because the end must be strictly after the start.
        fill(details, "Paris Trip", "06/10/2030", "06/10/2030");
        assertEquals("End date must be after the start date.", error(details, R.id.editTextEndDate));
        assertTrue(vacations().isEmpty());

        // The same form is reused after the errors, and a valid save then stores the vacation and
        // closes the screen.
        fill(details, "Paris Trip", "06/10/2030", "06/11/2030");
        assertEquals("Vacation saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
        Vacation saved = vacations().get(0);
        assertEquals(List.of("Paris Trip", "Hotel Lutetia", "06/10/2030", "06/11/2030"),
                List.of(saved.getTitle(), saved.getHotel(), saved.getStartDate(), saved.getEndDate()));
    }

    @Test
    public void vacationDatesMustBeStrictMonthDayYear() {
        Activity details = openNewVacation();
        // Each string is rejected with the same message: a one-digit month, 30 February, year zero
        // and ISO order.
        for (String date : new String[]{"6/01/2030", "02/30/2030", "01/01/0000", "2030-06-01"}) {
            fill(details, "Paris Trip", date, "06/10/2030");
            assertEquals(date, "Enter a valid date as MM/dd/yyyy.", error(details, R.id.editTextStartDate));
        }
        assertTrue(vacations().isEmpty());
    }

    @Test
    public void editVacationUpdatesItCancelsItsRemindersAndKeepsItsExcursionsInside() {
        int id = saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        saveExcursion("Louvre", "06/05/2030", id);
        // "vacation_<id>_start" is the request id that the edit must cancel.
        AlertScheduler.schedule(app, "vacation_" + id + "_start", "Paris Trip", "starting",
                System.currentTimeMillis() + 3_600_000);
        Activity details = openFirstVacation();
        assertEquals("Paris Trip", text(details, R.id.editTextVacationTitle));

        // A start of 06/06 would leave Louvre, on 06/05, outside the trip, so the save is refused
        // and the stored start stays 06/01.
        type(details, R.id.editTextStartDate, "06/06/2030");
        tap(details, R.id.buttonSaveVacation);
        assertEquals("These dates exclude an existing excursion. Update that excursion first.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("06/01/2030", vacation(id).getStartDate());

        type(details, R.id.editTextVacationTitle, "Paris and Versailles");
        // A start of 06/05 still contains Louvre, so this save goes through together with the new
        // title.
        type(details, R.id.editTextStartDate, "06/05/2030");
        tap(details, R.id.buttonSaveVacation);
        assertEquals("Vacation saved. Set its start and end reminders again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Paris and Versailles", vacation(id).getTitle());
        assertEquals("06/05/2030", vacation(id).getStartDate());
        // Saving an edit cancels the vacation's reminders, so no alarm remains, and the toast asks
        // for them to be set again.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void deleteVacationIsRefusedWhileItHasExcursionsThenRemovesIt() {
        int id = saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        int excursionId = saveExcursion("Louvre", "06/05/2030", id);
        Activity details = openFirstVacation();

        tap(details, R.id.buttonDeleteVacation);
        // Deletion is attempted only after the confirmation is accepted, and with an excursion
        // still linked the vacation stays.
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Delete this vacation's excursions first.", ShadowToast.getTextOfLatestToast());
        assertEquals("Paris Trip", vacation(id).getTitle());

        // Deleting the excursion directly in the database removes the block without leaving the
        // details screen.
        onDatabase(() -> database().excursionDAO().delete(
                database().excursionDAO().getExcursionById(excursionId)));
        tap(details, R.id.buttonDeleteVacation);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Vacation deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(vacation(id));
    }

    @Test
    public void shareSendsTheDetailsAsPlainText() {
        saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        Activity details = openFirstVacation();
        tap(details, R.id.buttonShareVacation);

        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The SEND intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The four fields appear one per line with labels, and the hotel is the value saveVacation
        // stored.
        assertEquals("Vacation: Paris Trip\nHotel or place to stay: Hotel Paris Trip"
                        + "\nStart date: 06/01/2030\nEnd date: 06/10/2030",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
