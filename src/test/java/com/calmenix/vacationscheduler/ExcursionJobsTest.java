package com.calmenix.vacationscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calmenix.vacationscheduler.entities.Excursion;
import com.calmenix.vacationscheduler.notifications.AlertScheduler;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 12-15: list and search, add, edit and delete a vacation's excursions. */
public class ExcursionJobsTest extends AppTestCase {
    private int vacationId;

    /** Main menu, View Vacations, the vacation, View Excursions. */
    private Activity openExcursionList() {
        MainActivity menu = openMainMenu().get();
        tap(menu, R.id.buttonViewVacations);
        Activity vacations = follow(menu).get();
        ((ListView) vacations.findViewById(R.id.listViewVacations)).performItemClick(null, 0, 0);
        Activity details = follow(vacations).get();
        tap(details, R.id.buttonViewExcursions);
        return follow(details).get();
    }

    private Activity openExcursion(Activity list, int position) {
        ((ListView) list.findViewById(R.id.listViewExcursions)).performItemClick(null, position, 0);
        return follow(list).get();
    }

    private List<Excursion> excursions() {
        return onDatabase(() -> database().excursionDAO().getExcursionsForVacation(vacationId));
    }

    private void saveVacationWithExcursions(String... titles) {
        vacationId = saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        for (int i = 0; i < titles.length; i++) {
            saveExcursion(titles[i], "06/0" + (i + 2) + "/2030", vacationId);
        }
    }

    @Test
    public void listShowsTheVacationsExcursionsAndSearchesTitles() {
        saveVacationWithExcursions("Louvre", "Seine Cruise");
        int otherVacation = saveVacation("Rome Getaway", "07/01/2030", "07/05/2030");
        saveExcursion("Colosseum", "07/02/2030", otherVacation);
        Activity list = openExcursionList();

        assertEquals("Paris Trip", ((TextView) list.findViewById(R.id.textViewVacationTitle)).getText().toString());
        assertEquals(List.of("Louvre\n06/02/2030", "Seine Cruise\n06/03/2030"),
                VacationJobsTest.rows(list, R.id.listViewExcursions));
        SearchView search = list.findViewById(R.id.searchViewExcursions);
        search.setQuery(" cruise", false);
        settle();
        assertEquals(List.of("Seine Cruise\n06/03/2030"), VacationJobsTest.rows(list, R.id.listViewExcursions));
        search.setQuery("Colosseum", false);
        settle();
        assertTrue(VacationJobsTest.rows(list, R.id.listViewExcursions).isEmpty());
        assertEquals("No excursions match your search.",
                ((TextView) list.findViewById(R.id.textViewEmptyExcursions)).getText().toString());
    }

    @Test
    public void addExcursionSavesItOnlyInsideItsVacation() {
        saveVacationWithExcursions();
        Activity list = openExcursionList();
        assertEquals("No excursions yet. Tap Add Excursion to get started.",
                ((TextView) list.findViewById(R.id.textViewEmptyExcursions)).getText().toString());
        tap(list, R.id.buttonAddExcursion);
        Activity details = follow(list).get();
        assertEquals("Vacation: Paris Trip\n06/01/2030 - 06/10/2030",
                ((TextView) details.findViewById(R.id.textViewAssociatedVacation)).getText().toString());

        type(details, R.id.editTextExcursionTitle, "Louvre");
        type(details, R.id.editTextExcursionDate, "06/11/2030");
        tap(details, R.id.buttonSaveExcursion);
        assertEquals("Excursion date must be between 06/01/2030 and 06/10/2030.", ShadowToast.getTextOfLatestToast());
        type(details, R.id.editTextExcursionDate, "6/10/2030");
        tap(details, R.id.buttonSaveExcursion);
        assertEquals("Enter a valid date as MM/dd/yyyy.",
                ((EditText) details.findViewById(R.id.editTextExcursionDate)).getError().toString());
        assertTrue(excursions().isEmpty());

        type(details, R.id.editTextExcursionDate, "06/10/2030");
        tap(details, R.id.buttonSaveExcursion);
        assertEquals("Excursion saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("Louvre", excursions().get(0).getTitle());
        assertEquals("06/10/2030", excursions().get(0).getExcursionDate());
    }

    @Test
    public void editExcursionUpdatesItAndCancelsItsReminder() {
        saveVacationWithExcursions("Louvre");
        int excursionId = excursions().get(0).getExcursionId();
        AlertScheduler.schedule(app, "excursion_" + excursionId, "Louvre", "today",
                System.currentTimeMillis() + 3_600_000);
        Activity details = openExcursion(openExcursionList(), 0);
        assertEquals("06/02/2030", ((EditText) details.findViewById(R.id.editTextExcursionDate)).getText().toString());

        type(details, R.id.editTextExcursionTitle, "Louvre Museum");
        type(details, R.id.editTextExcursionDate, "06/04/2030");
        tap(details, R.id.buttonSaveExcursion);
        assertEquals("Excursion saved. Set its reminder again.", ShadowToast.getTextOfLatestToast());
        Excursion saved = excursions().get(0);
        assertEquals(excursionId, saved.getExcursionId());
        assertEquals("Louvre Museum", saved.getTitle());
        assertEquals("06/04/2030", saved.getExcursionDate());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void deleteExcursionRemovesItAfterConfirming() {
        saveVacationWithExcursions("Louvre", "Seine Cruise");
        Activity details = openExcursion(openExcursionList(), 0);
        tap(details, R.id.buttonDeleteExcursion);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals("Excursion deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, excursions().size());
        assertEquals("Seine Cruise", excursions().get(0).getTitle());
    }
}
