package com.calmenix.vacationscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calmenix.vacationscheduler.entities.Vacation;
import com.calmenix.vacationscheduler.notifications.AlertScheduler;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 6-10: list and search, add, edit, delete and share vacations. */
public class VacationJobsTest extends AppTestCase {

    private ActivityController<? extends Activity> openVacationList() {
        MainActivity menu = openMainMenu().get();
        tap(menu, R.id.buttonViewVacations);
        return follow(menu);
    }

    static List<String> rows(Activity list, int listId) {
        ListView listView = list.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            rows.add((String) listView.getAdapter().getItem(i));
        }
        return rows;
    }

    private Activity openVacation(Activity list, int position) {
        ((ListView) list.findViewById(R.id.listViewVacations)).performItemClick(null, position, 0);
        return follow(list).get();
    }

    private Vacation vacation(int id) {
        return onDatabase(() -> database().vacationDAO().getVacationById(id));
    }

    private void fill(Activity details, String title, String hotel, String start, String end) {
        type(details, R.id.editTextVacationTitle, title);
        type(details, R.id.editTextHotel, hotel);
        type(details, R.id.editTextStartDate, start);
        type(details, R.id.editTextEndDate, end);
    }

    private String error(Activity screen, int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void listShowsSavedVacationsAndSearchesTitles() {
        ActivityController<? extends Activity> controller = openVacationList();
        Activity list = controller.get();
        TextView empty = list.findViewById(R.id.textViewEmptyVacations);
        assertEquals("No vacations yet. Tap Add Vacation to get started.", empty.getText().toString());

        saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        saveVacation("Rome Getaway", "07/01/2030", "07/05/2030");
        controller.pause().resume();
        settle();
        assertEquals(List.of("Paris Trip\n06/01/2030 - 06/10/2030", "Rome Getaway\n07/01/2030 - 07/05/2030"),
                rows(list, R.id.listViewVacations));

        SearchView search = list.findViewById(R.id.searchViewVacations);
        search.setQuery("  rome ", false);
        settle();
        assertEquals(List.of("Rome Getaway\n07/01/2030 - 07/05/2030"), rows(list, R.id.listViewVacations));
        search.setQuery("   ", false);
        settle();
        assertEquals(2, rows(list, R.id.listViewVacations).size());
        search.setQuery("Lisbon", false);
        settle();
        assertTrue(rows(list, R.id.listViewVacations).isEmpty());
        assertEquals("No vacations match your search.", empty.getText().toString());
    }

    @Test
    public void addVacationSavesItAndRefusesMissingOrMisorderedFields() {
        Activity list = openVacationList().get();
        tap(list, R.id.buttonAddVacation);
        Activity details = follow(list).get();

        fill(details, " ", "Hotel Lutetia", "06/01/2030", "06/10/2030");
        tap(details, R.id.buttonSaveVacation);
        assertEquals("Enter a vacation title.", error(details, R.id.editTextVacationTitle));
        fill(details, "Paris Trip", "Hotel Lutetia", "06/10/2030", "06/10/2030");
        tap(details, R.id.buttonSaveVacation);
        assertEquals("End date must be after the start date.", error(details, R.id.editTextEndDate));
        assertTrue(onDatabase(() -> database().vacationDAO().getAllVacations()).isEmpty());

        type(details, R.id.editTextEndDate, "06/11/2030");
        tap(details, R.id.buttonSaveVacation);
        assertEquals("Vacation saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
        Vacation saved = onDatabase(() -> database().vacationDAO().getAllVacations()).get(0);
        assertEquals("Paris Trip", saved.getTitle());
        assertEquals("Hotel Lutetia", saved.getHotel());
        assertEquals("06/10/2030", saved.getStartDate());
        assertEquals("06/11/2030", saved.getEndDate());
    }

    @Test
    public void vacationDatesMustBeStrictMonthDayYear() {
        Activity list = openVacationList().get();
        tap(list, R.id.buttonAddVacation);
        Activity details = follow(list).get();
        for (String date : new String[]{"6/01/2030", "02/30/2030", "01/01/0000", "2030-06-01"}) {
            fill(details, "Paris Trip", "Hotel Lutetia", date, "06/10/2030");
            tap(details, R.id.buttonSaveVacation);
            assertEquals(date, "Enter a valid date as MM/dd/yyyy.", error(details, R.id.editTextStartDate));
        }
        fill(details, "Paris Trip", "Hotel Lutetia", "06/01/2030", "02/29/2031");
        tap(details, R.id.buttonSaveVacation);
        assertEquals("Enter a valid date as MM/dd/yyyy.", error(details, R.id.editTextEndDate));
        assertTrue(onDatabase(() -> database().vacationDAO().getAllVacations()).isEmpty());
    }

    @Test
    public void editVacationUpdatesItCancelsItsRemindersAndKeepsItsExcursionsInside() {
        int id = saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        saveExcursion("Louvre", "06/05/2030", id);
        AlertScheduler.schedule(app, "vacation_" + id + "_start", "Paris Trip", "starting",
                System.currentTimeMillis() + 3_600_000);
        Activity details = openVacation(openVacationList().get(), 0);
        assertEquals("Paris Trip", ((EditText) details.findViewById(R.id.editTextVacationTitle)).getText().toString());

        type(details, R.id.editTextStartDate, "06/06/2030");
        tap(details, R.id.buttonSaveVacation);
        assertEquals("These dates exclude an existing excursion. Update that excursion first.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("06/01/2030", vacation(id).getStartDate());

        type(details, R.id.editTextVacationTitle, "Paris and Versailles");
        type(details, R.id.editTextStartDate, "06/05/2030");
        tap(details, R.id.buttonSaveVacation);
        assertEquals("Vacation saved. Set its start and end reminders again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Paris and Versailles", vacation(id).getTitle());
        assertEquals("06/05/2030", vacation(id).getStartDate());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void deleteVacationIsRefusedWhileItHasExcursionsThenRemovesIt() {
        int id = saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        int excursionId = saveExcursion("Louvre", "06/05/2030", id);
        Activity details = openVacation(openVacationList().get(), 0);

        tap(details, R.id.buttonDeleteVacation);
        confirm();
        assertEquals("Delete this vacation's excursions first.", ShadowToast.getTextOfLatestToast());
        assertEquals("Paris Trip", vacation(id).getTitle());

        onDatabase(() -> database().excursionDAO().delete(
                database().excursionDAO().getExcursionById(excursionId)));
        tap(details, R.id.buttonDeleteVacation);
        confirm();
        assertEquals("Vacation deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(vacation(id));
        assertTrue(details.isFinishing());
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void shareSendsTheDetailsAsPlainText() {
        saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        Activity details = openVacation(openVacationList().get(), 0);
        tap(details, R.id.buttonShareVacation);

        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Vacation: Paris Trip\nHotel or place to stay: Hotel Paris Trip"
                        + "\nStart date: 06/01/2030\nEnd date: 06/10/2030",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
