/*
 * Builds a report screen in code where the user picks a vacation or an excursion report and an
 * optional date range, generates the report off the UI thread, shows it as a table, and exports
 * the displayed report as CSV to a document the user chooses. Generation reads vacations plus
 * either excursion counts or full excursion lists in one repository transaction on the database
 * executor, then hands the finished TravelReport to the UI thread, where it becomes currentReport.
 * Export turns currentReport into CSV in pendingCsv, opens the system create-document picker, and
 * writes the text on the executor once a destination comes back. exportInProgress, pendingCsv and
 * the enabled state of both buttons link these paths and are carried across recreation in the
 * saved-state bundle.
 */
package com.calmenix.vacationscheduler.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calmenix.vacationscheduler.database.VacationDatabase;
import com.calmenix.vacationscheduler.entities.Excursion;
import com.calmenix.vacationscheduler.entities.Vacation;
import com.calmenix.vacationscheduler.report.TravelReport;
import com.calmenix.vacationscheduler.report.VacationReport;
import com.calmenix.vacationscheduler.repository.TravelRepository;
import com.calmenix.vacationscheduler.service.ReportService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportActivity extends AppCompatActivity {

    private final ReportService reportService = new ReportService();
    /**
     * Registered as a field initializer, so it exists before the activity starts, which the result
     * API requires. The CSV reaches this callback through pendingCsv rather than a captured
     * variable, because the activity can be recreated while the picker is open.
     */
    private final ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The held CSV is taken and cleared first, so every outcome, cancellation
                // included, drops it.
                String csv = this.pendingCsv;
                pendingCsv = null;
                // A cancelled picker, a missing URI or a CSV that did not survive ends the export
                // without writing; finishExport re-enables the buttons.
                if (result.getResultCode() != RESULT_OK || result.getData() == null
                        || result.getData().getData() == null || csv == null) {
                    finishExport();
                    return;
                }
                Uri destination = result.getData().getData();
                VacationDatabase.databaseExecutor.execute(() -> {
                    boolean saved = false;
                    // Mode "wt" truncates, so choosing an existing longer document does not leave
                    // old bytes after the new text. The resolver can hand back null instead of
                    // throwing, which the next check turns into the same failure path.
                    try (OutputStream stream = getContentResolver().openOutputStream(destination, "wt")) {
                        if (stream == null) {
                            throw new IOException("Unable to open export destination.");
                        }
                        stream.write(csv.getBytes(StandardCharsets.UTF_8));
                        saved = true;
                    } catch (Exception ignored) {
                        // Reported to the user as a failed save below.
                    }
                    // An effectively final copy is needed for the UI-thread lambda.
                    boolean completed = saved;
                    runOnUiThread(() -> {
                        // Once the activity is finishing or destroyed, its views and toasts are no
                        // longer updated.
                        if (isFinishing() || isDestroyed()) return;
                        finishExport();
                        showMessage(completed ? "CSV report saved." : "Unable to save the CSV report.");
                    });
                });
            });

    private TravelRepository repository;
    private EditText fromInput;
    private EditText toInput;
    private Spinner reportType;
    private Button generateButton;
    private Button exportButton;
    private TextView reportInfo;
    private TableLayout reportTable;
    /**
     * The report currently on screen. It is null before the first run and while a new report is
     * generating, which keeps export disabled.
     */
    private TravelReport currentReport;
    /**
     * CSV waiting for the picker result; set in exportReport and cleared by the launcher callback
     * or a failed launch.
     */
    private String pendingCsv;
    /**
     * True from picker launch until finishExport; it blocks regeneration and a second export.
     */
    private boolean exportInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        VacationDatabase database = VacationDatabase.getDatabase(getApplicationContext());
        repository = new TravelRepository(database);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);
        // Padding is the system-bar inset plus a 16dp margin. At density 2 with a 48px status bar,
        // the top padding is 48 + 32 = 80px.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int padding = dp(16);
            v.setPadding(bars.left + padding, bars.top + padding,
                    bars.right + padding, bars.bottom + padding);
            return insets;
        });

        TextView title = new TextView(this);
        title.setText("Travel Reports");
        title.setTextSize(28);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(title);

        reportType = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                new String[]{"Vacation Report", "Excursion Report"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reportType.setAdapter(adapter);
        root.addView(reportType);

        TextView range = new TextView(this);
        range.setText("Optional date range (MM/dd/yyyy). Vacation reports include trips "
                + "overlapping the range. Excursion reports include activities within the range.");
        root.addView(range);

        fromInput = new EditText(this);
        fromInput.setHint("From date: MM/dd/yyyy");
        fromInput.setSingleLine(true);
        root.addView(fromInput);

        toInput = new EditText(this);
        toInput.setHint("To date: MM/dd/yyyy");
        toInput.setSingleLine(true);
        root.addView(toInput);

        generateButton = new Button(this);
        generateButton.setText("Generate Report");
        root.addView(generateButton);

        exportButton = new Button(this);
        exportButton.setText("Export Displayed Report to CSV");
        exportButton.setEnabled(false);
        root.addView(exportButton);

        reportInfo = new TextView(this);
        reportInfo.setText("Choose a report and tap Generate Report.");
        reportInfo.setPadding(0, dp(12), 0, dp(12));
        root.addView(reportInfo);

        ScrollView verticalScroll = new ScrollView(this);
        // Height 0 with weight 1 lets the scroll area take whatever space the controls above
        // leave.
        root.addView(verticalScroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The horizontal scroller sits inside the vertical one so wide tables can scroll both
        // ways.
        HorizontalScrollView horizontalScroll = new HorizontalScrollView(this);
        verticalScroll.addView(horizontalScroll);
        reportTable = new TableLayout(this);
        horizontalScroll.addView(reportTable);

        generateButton.setOnClickListener(v -> generateReport());
        exportButton.setOnClickListener(v -> exportReport());

        // currentReport is not saved, so after recreation export stays off until a report is
        // generated again. A picker result that arrives later can still write the restored
        // pendingCsv, and Generate stays off while that export is pending.
        if (savedInstanceState != null) {
            fromInput.setText(savedInstanceState.getString("from", ""));
            toInput.setText(savedInstanceState.getString("to", ""));
            reportType.setSelection(savedInstanceState.getInt("type", 0));
            pendingCsv = savedInstanceState.getString("pendingCsv");
            exportInProgress = savedInstanceState.getBoolean("exporting", false);
            generateButton.setEnabled(!exportInProgress);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putString("from", fromInput.getText().toString());
        outState.putString("to", toInput.getText().toString());
        outState.putInt("type", reportType.getSelectedItemPosition());
        outState.putString("pendingCsv", pendingCsv);
        outState.putBoolean("exporting", exportInProgress);
        super.onSaveInstanceState(outState);
    }

    private void generateReport() {
        final LocalDate from;
        final LocalDate to;
        try {
            from = reportService.parseOptionalDate(fromInput.getText().toString());
            to = reportService.parseOptionalDate(toInput.getText().toString());
            // Parse errors from either field get one generic message. Any IllegalArgumentException
            // from these calls is shown with its own message.
            reportService.validateRange(from, to);
        } catch (DateTimeParseException ignored) {
            showMessage("Enter valid dates using MM/dd/yyyy.");
            return;
        } catch (IllegalArgumentException invalidRange) {
            showMessage(invalidRange.getMessage());
            return;
        }

        // Position 0 is "Vacation Report" because of the adapter's array order; reordering that
        // array changes which report is built.
        boolean vacationReport = reportType.getSelectedItemPosition() == 0;
        // Clearing the shown report first means export cannot run on stale rows while the new
        // report is generating.
        currentReport = null;
        reportTable.removeAllViews();
        reportInfo.setText("Generating report...");
        generateButton.setEnabled(false);
        exportButton.setEnabled(false);
        VacationDatabase.databaseExecutor.execute(() -> {
            try {
                // A one-element array lets the transaction lambda pass its result out.
                final TravelReport[] report = new TravelReport[1];
                // All reads share one transaction, so the vacation list and the per-vacation
                // counts or excursions agree with each other.
                repository.runInTransaction(() -> {
                    List<Vacation> vacations = repository.getAllVacations();
                    List<Excursion> excursions = new ArrayList<>();
                    Map<Integer, Integer> counts = new HashMap<>();
                    Map<Integer, String> titles = new HashMap<>();
                    for (Vacation vacation : vacations) {
                        int id = vacation.getVacationId();
                        // A vacation report needs only an excursion count per vacation id. An
                        // excursion report needs every excursion plus each vacation's title, keyed
                        // by id.
                        if (vacationReport) {
                            counts.put(id, repository.getExcursionCountForVacation(id));
                        } else {
                            titles.put(id, vacation.getTitle());
                            excursions.addAll(repository.getExcursionsForVacation(id));
                        }
                    }
                    // Local date and time with a UTC offset such as +02:00, taken once for the
                    // whole report.
                    String generatedAt = ZonedDateTime.now().format(
                            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss XXX"));
                    report[0] = vacationReport
                            ? reportService.createVacationReport(vacations, counts,
                            from, to, generatedAt)
                            : reportService.createExcursionReport(excursions, titles,
                            from, to, generatedAt);
                });
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    currentReport = report[0];
                    displayReport(currentReport);
                    generateButton.setEnabled(true);
                    // Export is re-enabled unless a restored export is still pending.
                    exportButton.setEnabled(!exportInProgress);
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    reportInfo.setText("Report could not be generated.");
                    generateButton.setEnabled(true);
                    showMessage("Check saved dates and try generating again.");
                });
            }
        });
    }

    private void displayReport(TravelReport report) {
        List<List<String>> rows = report.getRows();
        // The info block shows the row count and adds a no-match note when there are no data rows.
        reportInfo.setText(report.getTitle() + "\nGenerated: " + report.getGeneratedAt()
                + "\n" + report.getFilters() + "\nRows: " + rows.size()
                + (rows.isEmpty() ? "\nNo records match these filters." : ""));
        reportTable.removeAllViews();
        addTableRow(report.getColumnHeaders(), true);
        // The header row is added first, then one table row per data row.
        for (List<String> row : rows) addTableRow(row, false);
    }

    private void addTableRow(List<String> values, boolean header) {
        TableRow row = new TableRow(this);
        for (String value : values) {
            TextView cell = new TextView(this);
            // A null cell shows as blank.
            cell.setText(value == null ? "" : value);
            cell.setTextSize(16);
            cell.setPadding(dp(12), dp(10), dp(12), dp(10));
            if (header) cell.setTypeface(null, android.graphics.Typeface.BOLD);
            row.addView(cell);
        }
        reportTable.addView(row);
    }

    private void exportReport() {
        if (currentReport == null || exportInProgress) return;
        // The CSV is taken now, so generating another report before the picker returns does not
        // change what gets written.
        pendingCsv = currentReport.toCsv();
        exportInProgress = true;
        exportButton.setEnabled(false);
        generateButton.setEnabled(false);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        // The suggested file name depends only on whether the shown report is a VacationReport.
        intent.putExtra(Intent.EXTRA_TITLE, currentReport instanceof VacationReport
                ? "vacation-report.csv" : "excursion-report.csv");
        // launch throws when no activity can handle the picker intent; the state set above is
        // rolled back here.
        try {
            exportLauncher.launch(intent);
        } catch (Exception ignored) {
            pendingCsv = null;
            finishExport();
            showMessage("No file picker is available for export.");
        }
    }

    private void finishExport() {
        exportInProgress = false;
        generateButton.setEnabled(true);
        // Export comes back on only if a report is being shown.
        exportButton.setEnabled(currentReport != null);
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest integer: dp(16) at density 2.625 is 42.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
