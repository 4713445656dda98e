/*
 * Exercises the reports screen through its widgets. openReports seeds two vacations and two
 * excursions and opens the screen from the main menu, and generate types a range and taps the
 * first button. Results are read back as a flat list of table-cell texts and as the info text
 * above the table. The export test answers the document picker first with a cancel and then with a
 * file. Views are found by type and position, so reordering the screen's fields or buttons changes
 * what these helpers touch.
 */
package com.calmenix.vacationscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 17-19: vacation and excursion reports, and the CSV export of the one displayed. */
public class ReportJobsTest extends AppTestCase {

    /** Paris (two excursions) and Rome are saved; the main menu's View Reports is tapped. */
    private Activity openReports() {
        // Paris's id links both excursions to it, giving Paris an excursion count of 2 and Rome a
        // count of 0.
        int paris = saveVacation("Paris Trip", "06/01/2030", "06/10/2030");
        saveExcursion("Louvre", "06/02/2030", paris);
        saveExcursion("Seine Cruise", "06/09/2030", paris);
        saveVacation("Rome Getaway", "08/01/2030", "08/05/2030");
        MainActivity menu = openMainMenu().get();
        tap(menu, R.id.buttonViewReports);
        // Returns the activity the tap started, which is the reports screen.
        return follow(menu).get();
    }

    private void generate(Activity reports, String from, String to) {
        // The first EditText is From and the second is To; the first Button generates the report
        // and the second exports it.
        List<EditText> range = views(reports, EditText.class);
        range.get(0).setText(from);
        range.get(1).setText(to);
        views(reports, Button.class).get(0).performClick();
        settle();
    }

    /** The table's cells, row by row. */
    private static List<String> table(Activity reports) {
        List<TextView> cells = new ArrayList<>();
        // Gathers the TextViews of the first TableLayout in order, so the header row comes first
        // and each row's cells follow left to right.
        collect(views(reports, TableLayout.class).get(0), TextView.class, cells);
        return cells.stream().map(cell -> cell.getText().toString()).toList();
    }

    /** The text above the table: title, time, filters and row count. */
    private static String info(Activity reports) {
        // The info text is found by its "Report\nGenerated: " fragment; an empty string means no
        // report is shown.
        return views(reports, TextView.class).stream().map(view -> view.getText().toString())
                .filter(text -> text.contains("Report\nGenerated: ")).findFirst().orElse("");
    }

    @Test
    public void vacationReportListsTripsOverlappingTheRangeWithExcursionCounts() {
        Activity reports = openReports();
        // "6/1/2030" lacks leading zeros, so strict MM/dd/yyyy parsing rejects it.
        generate(reports, "6/1/2030", "");
        assertEquals("Enter valid dates using MM/dd/yyyy.", ShadowToast.getTextOfLatestToast());
        generate(reports, "08/02/2030", "06/10/2030");
        assertEquals("From date must be on or before To date.", ShadowToast.getTextOfLatestToast());
        // Neither bad range produced a table.
        assertTrue(table(reports).isEmpty());

        // Paris runs 06/01 to 06/10, so it overlaps a range that starts on 06/10 on its last day.
        // Rome, in August, is outside the range, which leaves one row.
        generate(reports, "06/10/2030", "07/31/2030");
        assertEquals(List.of("Vacation", "Accommodation", "Start Date", "End Date", "Excursion Count",
                "Paris Trip", "Hotel Paris Trip", "06/01/2030", "06/10/2030", "2"), table(reports));
        assertTrue(info(reports).startsWith("Vacation Travel Report\nGenerated: "));
        assertTrue(info(reports).endsWith("\nFrom: 06/10/2030 | To: 07/31/2030\nRows: 1"));
    }

    @Test
    public void excursionReportListsExcursionsWithinTheRangeWithTheirVacation() {
        Activity reports = openReports();
        // Position 1 of the report-type spinner selects the excursion report.
        views(reports, Spinner.class).get(0).setSelection(1);
        // Louvre on 06/02 falls inside 06/02 to 06/08, but Seine Cruise on 06/09 does not.
        generate(reports, "06/02/2030", "06/08/2030");

        assertEquals(List.of("Excursion", "Date", "Vacation", "Louvre", "06/02/2030", "Paris Trip"), table(reports));
        assertTrue(info(reports).startsWith("Excursion Travel Report\nGenerated: "));
    }

    @Test
    public void exportWritesTheDisplayedReportToThePickedFile() throws Exception {
        Activity reports = openReports();
        // A blank From means no lower bound, which the filters line shows as "Any".
        generate(reports, "", "06/30/2030");
        Button export = views(reports, Button.class).get(1);
        File file = new File(app.getFilesDir(), "report.csv");

        export.performClick();
        Intent pick = shadowOf(reports).getNextStartedActivityForResult().intent;
        // A cancelled pick must write nothing and must leave export enabled for another try.
        shadowOf(reports).receiveResult(pick, Activity.RESULT_CANCELED, null);
        settle();
        assertFalse(file.exists());
        assertTrue(export.isEnabled());

        export.performClick();
        pick = shadowOf(reports).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("text/csv", pick.getType());
        assertEquals("vacation-report.csv", pick.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(reports).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();

        assertEquals("CSV report saved.", ShadowToast.getTextOfLatestToast());
        // Splitting on CRLF gives six lines: the title, the generated time, the filters, a blank
        // line, the headers and the one data row at lines[5].
        String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\r\n");
        assertEquals("\"Vacation Travel Report\"", lines[0]);
        assertEquals("\"Filters\",\"From: Any | To: 06/30/2030\"", lines[2]);
        assertEquals("\"Paris Trip\",\"Hotel Paris Trip\",\"06/01/2030\",\"06/10/2030\",\"2\"", lines[5]);
        assertEquals(6, lines.length);
    }
}
