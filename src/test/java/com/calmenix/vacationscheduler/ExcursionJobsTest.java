/*
 * Tests of the excursion screens, reached through the main menu and the first vacation: listing
 * and searching, adding with date checks, editing with its reminder cleared, and deleting after
 * confirmation. Each test seeds data through the DAOs first.
 */
package com.calmenix.vacationscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;

import com.calmenix.vacationscheduler.entities.Excursion;
import com.calmenix.vacationscheduler.notifications.AlertScheduler;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 12-15: list and search, add, edit and delete a vacation's excursions. */
public class ExcursionJobsTest extends AppTestCase {
    private int vacationId;

    private List<Excursion> excursions() {
        return onDatabase(() -> database().excursionDAO().getExcursionsForVacation(vacationId));
    }

    /** Paris Trip, 06/01 to 06/10/2030, with these excursions from 06/02 on. */
    private void saveVacationWithExcursions(String... titles) {
        vacationId = saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        // The date follows the title's position: the first title gets 06/02/2030 and the second
        // 06/03/2030. Only the first eight titles get well-formed dates, the eighth being
        // 06/09/2030.
        for (int i = 0; i < titles.length; i++) saveExcursion(titles[i], "06/0" + (i + 2) + "/2030", vacationId);
    }

    @Test
    public void listShowsTheVacationsExcursionsAndSearchesTitles() {
        saveVacationWithExcursions("Louvre", "Seine Cruise");
        // A second vacation seeded after Paris Trip, so Paris Trip stays the first row; its
        // Colosseum must not show under Paris Trip.
        saveExcursion("Colosseum", "07/02/2030", saveVacation("Rome Getaway", "07/01/2030", "07/05/2030"));
        Activity list = openExcursionList();

        assertEquals("Paris Trip", text(list, R.id.textViewVacationTitle));
        assertEquals(List.of("Louvre\n06/02/2030", "Seine Cruise\n06/03/2030"), rows(list, R.id.listViewExcursions));
        SearchView search = list.findViewById(R.id.searchViewExcursions);
        // The leading space is part of the match: " cruise" is found inside "seine cruise" after
        // lower-casing, while "louvre" has no match.
        search.setQuery(" cruise", false);
        settle();
        assertEquals(List.of("Seine Cruise\n06/03/2030"), rows(list, R.id.listViewExcursions));
        // Colosseum belongs to the other vacation, so a search limited to this vacation finds
        // nothing and the empty text switches to its search wording.
        search.setQuery("Colosseum", false);
        settle();
        assertTrue(rows(list, R.id.listViewExcursions).isEmpty());
        assertEquals("No excursions match your search.", text(list, R.id.textViewEmptyExcursions));
    }

    @Test
    public void addExcursionSavesItOnlyInsideItsVacation() {
        saveVacationWithExcursions();
        Activity list = openExcursionList();
        assertEquals("No excursions yet. Tap Add Excursion to get started.", text(list, R.id.textViewEmptyExcursions));
        tap(list, R.id.buttonAddExcursion);
        Activity details = follow(list).get();
        // The details screen shows the parent vacation's title and date range, which is the range
        // the date check below uses.
        assertEquals("Vacation: Paris Trip\n06/01/2030 - 06/10/2030", text(details, R.id.textViewAssociatedVacation));

        type(details, R.id.editTextExcursionTitle, "Louvre");
        type(details, R.id.editTextExcursionDate, "06/11/2030");
        tap(details, R.id.buttonSaveExcursion);
        // 06/11/2030 is one day after the vacation ends, so the save is refused with a toast.
        assertEquals("Excursion date must be between 06/01/2030 and 06/10/2030.", ShadowToast.getTextOfLatestToast());
        // A single-digit month fails the MM/dd/yyyy format and is reported as a field error, not a
        // toast.
        type(details, R.id.editTextExcursionDate, "6/10/2030");
        tap(details, R.id.buttonSaveExcursion);
        assertEquals("Enter a valid date as MM/dd/yyyy.",
                ((EditText) details.findViewById(R.id.editTextExcursionDate)).getError().toString());
        assertTrue(excursions().isEmpty());

        // The vacation's last day is accepted, so the range includes the end date.
        type(details, R.id.editTextExcursionDate, "06/10/2030");
        tap(details, R.id.buttonSaveExcursion);
        assertEquals("Excursion saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("06/10/2030", excursions().get(0).getExcursionDate());
    }

    @Test
    public void editExcursionUpdatesItAndCancelsItsReminder() {
        saveVacationWithExcursions("Louvre");
        int excursionId = excursions().get(0).getExcursionId();
        // Schedules a reminder under a request id built from this excursion's key, one hour
        // (3,600,000 ms) ahead so schedule accepts it.
        AlertScheduler.schedule(app, "excursion_" + excursionId, "Louvre", "today",
                System.currentTimeMillis() + 3_600_000);
        Activity details = openFirstRow(openExcursionList(), R.id.listViewExcursions);
        assertEquals("06/02/2030", text(details, R.id.editTextExcursionDate));

        type(details, R.id.editTextExcursionTitle, "Louvre Museum");
        type(details, R.id.editTextExcursionDate, "06/04/2030");
        tap(details, R.id.buttonSaveExcursion);
        assertEquals("Excursion saved. Set its reminder again.", ShadowToast.getTextOfLatestToast());
        Excursion saved = excursions().get(0);
        // The key is unchanged, so the save updated the row rather than inserting a new one.
        assertEquals(List.of(excursionId, "Louvre Museum", "06/04/2030"),
                List.of(saved.getExcursionId(), saved.getTitle(), saved.getExcursionDate()));
        // No alarm remains, so saving the edit cancelled the reminder set above.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void deleteExcursionRemovesItAfterConfirming() {
        saveVacationWithExcursions("Louvre", "Seine Cruise");
        Activity details = openFirstRow(openExcursionList(), R.id.listViewExcursions);
        // Delete asks for confirmation first; tapping the positive button carries it out.
        tap(details, R.id.buttonDeleteExcursion);
        answerDialog(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Excursion deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Seine Cruise"), excursions().stream().map(Excursion::getTitle).toList());
    }
}
