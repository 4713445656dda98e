/*
 * Edits a single vacation: with no id it inserts a new one, and with an id it loads, updates or
 * deletes that row; it also shares the details, opens the vacation's excursions and sets start or
 * end reminders. Database work runs on databaseExecutor and reports back through runOnUiThread,
 * skipping UI work once the activity is finishing. The busy flag, set through setBusy, disables
 * save and delete and makes the other handlers return while work is pending; each background path
 * either clears it on the UI thread or finishes the screen. Updates and deletes run in
 * transactions that check the vacation's excursions first, and afterwards cancel reminders whose
 * request ids are built from the vacation id.
 */
package com.calmenix.vacationscheduler.ui;

import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calmenix.vacationscheduler.R;
import com.calmenix.vacationscheduler.database.VacationDatabase;
import com.calmenix.vacationscheduler.entities.Excursion;
import com.calmenix.vacationscheduler.entities.Vacation;
import com.calmenix.vacationscheduler.notifications.AlertPermissionHelper;
import com.calmenix.vacationscheduler.notifications.AlertScheduler;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Locale;

public class VacationDetailsActivity extends AppCompatActivity {

    /**
     * STRICT resolving with the proleptic year "uuuu" rejects impossible dates such as month 13 or
     * day 30 in February instead of adjusting them.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("MM/dd/uuuu", Locale.US)
                    .withResolverStyle(ResolverStyle.STRICT);

    /**
     * Taken from the launching intent. A value of 0 or below, including the default -1, means an
     * unsaved new vacation.
     */
    private int vacationId;
    private boolean busy;
    private VacationDatabase database;
    private EditText titleInput;
    private EditText hotelInput;
    private EditText startInput;
    private EditText endInput;
    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_vacation_details);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        database = VacationDatabase.getDatabase(getApplicationContext());
        titleInput = findViewById(R.id.editTextVacationTitle);
        hotelInput = findViewById(R.id.editTextHotel);
        startInput = findViewById(R.id.editTextStartDate);
        endInput = findViewById(R.id.editTextEndDate);
        saveButton = findViewById(R.id.buttonSaveVacation);
        deleteButton = findViewById(R.id.buttonDeleteVacation);
        vacationId = getIntent().getIntExtra("vacationId", -1);

        saveButton.setOnClickListener(v -> saveVacation());
        deleteButton.setOnClickListener(v -> confirmDelete());
        // Delete is only offered for a vacation that already exists.
        deleteButton.setEnabled(vacationId > 0);

        findViewById(R.id.buttonVacationAlerts).setOnClickListener(v -> setVacationAlerts());
        findViewById(R.id.buttonShareVacation).setOnClickListener(v -> {
            if (busy) return;
            // Sharing uses the text currently in the fields, so unsaved edits are shared too.
            String details = "Vacation: " + titleInput.getText().toString().trim()
                    + "\nHotel or place to stay: " + hotelInput.getText().toString().trim()
                    + "\nStart date: " + startInput.getText().toString().trim()
                    + "\nEnd date: " + endInput.getText().toString().trim();
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, titleInput.getText().toString().trim());
            send.putExtra(Intent.EXTRA_TEXT, details);
            try {
                startActivity(Intent.createChooser(send, "Share vacation details"));
            } catch (ActivityNotFoundException noShare) {
                showMessage("No sharing application is available.");
            }
        });
        findViewById(R.id.buttonViewExcursions).setOnClickListener(v -> {
            if (busy) return;
            // The id of a newly inserted vacation is not kept by this screen, so excursions are
            // reachable only after reopening it.
            if (vacationId <= 0) {
                showMessage("Save the vacation first, then reopen it to add excursions.");
                return;
            }
            Intent intent = new Intent(this, ExcursionListActivity.class);
            intent.putExtra("vacationId", vacationId);
            startActivity(intent);
        });
        // Fields are filled only on first creation, which keeps the text the views restored after
        // recreation. The load still runs to confirm the vacation exists.
        if (vacationId > 0) loadVacation(savedInstanceState == null);
    }

    private void setBusy(boolean value) {
        busy = value;
        saveButton.setEnabled(!value);
        // Delete stays disabled for a new vacation even when not busy.
        deleteButton.setEnabled(!value && vacationId > 0);
    }

    private void loadVacation(boolean populateFields) {
        setBusy(true);
        VacationDatabase.databaseExecutor.execute(() -> {
            try {
                Vacation vacation = database.vacationDAO().getVacationById(vacationId);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    setBusy(false);
                    // A vacation deleted elsewhere closes this screen.
                    if (vacation == null) {
                        showMessage("This vacation no longer exists.");
                        finish();
                    } else if (populateFields) {
                        titleInput.setText(vacation.getTitle());
                        hotelInput.setText(vacation.getHotel());
                        startInput.setText(vacation.getStartDate());
                        endInput.setText(vacation.getEndDate());
                    }
                });
            } catch (Exception ignored) {
                // reportFailure clears busy on the UI thread so the form becomes usable again.
                reportFailure("Unable to load the vacation.");
            }
        });
    }

    private LocalDate parseDate(String value) {
        // The pattern requires two-digit month and day and a four-digit year, so input such as
        // "1/5" with a single-digit part is rejected before parsing.
        if (!value.matches("\\d{2}/\\d{2}/\\d{4}")) {
            throw new IllegalArgumentException("Invalid date format");
        }
        LocalDate parsed = LocalDate.parse(value, DATE_FORMAT);
        // An all-zero year passes the pattern and parses as year 0 under "uuuu", so it is rejected
        // here.
        if (parsed.getYear() < 1) throw new IllegalArgumentException("Invalid year");
        return parsed;
    }

    private void saveVacation() {
        if (busy) return;

        String title = titleInput.getText().toString().trim();
        String hotel = hotelInput.getText().toString().trim();
        String startDate = startInput.getText().toString().trim();
        String endDate = endInput.getText().toString().trim();

        // Fields are checked in order: title, hotel, start, end, then range. Only the first
        // failing field gets the error and focus.
        if (title.isEmpty()) {
            titleInput.setError("Enter a vacation title.");
            titleInput.requestFocus();
            return;
        }
        if (hotel.isEmpty()) {
            hotelInput.setError("Enter a hotel or place to stay.");
            hotelInput.requestFocus();
            return;
        }

        LocalDate start;
        try {
            start = parseDate(startDate);
        } catch (Exception invalidStart) {
            startInput.setError("Enter a valid date as MM/dd/yyyy.");
            startInput.requestFocus();
            return;
        }
        LocalDate end;
        try {
            end = parseDate(endDate);
        } catch (Exception invalidEnd) {
            endInput.setError("Enter a valid date as MM/dd/yyyy.");
            endInput.requestFocus();
            return;
        }
        // The end must be strictly later, so a trip that starts and ends on the same day is
        // rejected.
        if (!end.isAfter(start)) {
            endInput.setError("End date must be after the start date.");
            endInput.requestFocus();
            return;
        }

        // The trimmed text is stored as entered, not reformatted from the parsed dates.
        Vacation vacation = new Vacation(title, hotel, startDate, endDate);
        if (vacationId > 0) vacation.setVacationId(vacationId);
        setBusy(true);

        VacationDatabase.databaseExecutor.execute(() -> {
            try {
                // The excursion check and the update share one transaction, so a failed check
                // leaves the row unchanged.
                database.runInTransaction(() -> {
                    if (vacationId > 0) {
                        for (Excursion excursion : database.excursionDAO()
                                .getExcursionsForVacation(vacationId)) {
                            // An excursion whose stored date fails parseDate also aborts the save.
                            LocalDate excursionDate = parseDate(excursion.getExcursionDate());
                            // The bounds are inclusive, so an excursion on the start or end day is
                            // allowed.
                            if (excursionDate.isBefore(start) || excursionDate.isAfter(end)) {
                                throw new IllegalArgumentException("These dates exclude an existing excursion. Update that excursion first.");
                            }
                        }
                        // An update count other than 1 means the row is gone.
                        if (database.vacationDAO().update(vacation) != 1) {
                            throw new IllegalStateException("This vacation no longer exists.");
                        }
                    } else {
                        database.vacationDAO().insert(vacation);
                    }
                });

                // Reminders made from the old details are cancelled after an update, which is why
                // the message asks for them to be set again.
                if (vacationId > 0) cancelVacationAlerts();

                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    showMessage(vacationId > 0
                            ? "Vacation saved. Set its start and end reminders again."
                            : "Vacation saved.");
                    finish();
                });
            } catch (IllegalArgumentException invalidRequest) {
                reportFailure(invalidRequest.getMessage());
            } catch (Exception ignored) {
                reportFailure("Unable to save the vacation. Please try again.");
            }
        });
    }

    private void confirmDelete() {
        if (busy || vacationId <= 0) return;
        new AlertDialog.Builder(this)
                .setTitle("Delete vacation?")
                .setMessage("This permanently deletes the vacation.")
                .setPositiveButton("Delete", (d, w) -> deleteVacation())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Deletion is refused while the vacation has excursions. The row is re-read and deleted in the
     * same transaction, and a delete count other than 1 is reported as missing.
     */
    private void deleteVacation() {
        if (busy) return;
        setBusy(true);
        VacationDatabase.databaseExecutor.execute(() -> {
            try {
                database.runInTransaction(() -> {
                    if (database.vacationDAO().getExcursionCountForVacation(vacationId) > 0) {
                        throw new IllegalArgumentException("Delete this vacation's excursions first.");
                    }
                    Vacation current = database.vacationDAO().getVacationById(vacationId);
                    if (current == null || database.vacationDAO().delete(current) != 1) {
                        throw new IllegalStateException("This vacation no longer exists.");
                    }
                });
                // Reminders are cancelled only after the transaction has committed.
                cancelVacationAlerts();
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    showMessage("Vacation deleted.");
                    finish();
                });
            } catch (IllegalArgumentException invalidDelete) {
                reportFailure(invalidDelete.getMessage());
            } catch (Exception ignored) {
                reportFailure("Unable to delete the vacation.");
            }
        });
    }

    /**
     * These request ids must match the ones built in chooseVacationAlertTime.
     */
    private void cancelVacationAlerts() {
        AlertScheduler.cancel(getApplicationContext(), "vacation_" + vacationId + "_start");
        AlertScheduler.cancel(getApplicationContext(), "vacation_" + vacationId + "_end");
    }

    private void reportFailure(String message) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            setBusy(false);
            showMessage(message);
        });
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setVacationAlerts() {
        if (busy) return;
        if (vacationId <= 0) {
            showMessage("Save the vacation first, then reopen it to set alerts.");
            return;
        }
        // When ensurePermissions returns false, nothing more happens on this tap.
        if (!AlertPermissionHelper.ensurePermissions(this)) return;
        setBusy(true);
        VacationDatabase.databaseExecutor.execute(() -> {
            try {
                // Reminders use the saved row, not the unsaved field text.
                Vacation vacation = database.vacationDAO().getVacationById(vacationId);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    setBusy(false);
                    if (vacation == null) {
                        showMessage("This vacation no longer exists.");
                        return;
                    }
                    new AlertDialog.Builder(this)
                            .setTitle("Set a vacation reminder")
                            .setMessage("Reminders use saved details. Set the start and end reminders separately.")
                            .setPositiveButton("Start date", (d, w) -> chooseVacationAlertTime(vacation, true))
                            .setNeutralButton("End date", (d, w) -> chooseVacationAlertTime(vacation, false))
                            .setNegativeButton("Cancel", null)
                            .show();
                });
            } catch (Exception ignored) {
                reportFailure("Unable to load the vacation for reminders.");
            }
        });
    }

    private void chooseVacationAlertTime(Vacation vacation, boolean startAlert) {
        final LocalDate date;
        try {
            // An unparseable saved date stops here with a message instead of opening the picker.
            String value = startAlert ? vacation.getStartDate() : vacation.getEndDate();
            date = parseDate(value);
        } catch (Exception invalidVacation) {
            showMessage("Save valid vacation dates before setting alerts.");
            return;
        }

        // Suggests two minutes from now; LocalTime wraps past midnight, so 23:59 suggests 00:01.
        LocalTime suggestion = LocalTime.now().plusMinutes(2);
        TimePickerDialog picker = new TimePickerDialog(this,
                (view, hour, minute) -> {
                    // The trigger is the chosen saved date at the picked hour and minute in the
                    // device's default zone, as epoch milliseconds.
                    long triggerTime = date.atTime(hour, minute)
                            .atZone(ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli();
                    // Uses the same id format that cancelVacationAlerts cancels after a save or
                    // delete.
                    String requestId = "vacation_" + vacation.getVacationId()
                            + (startAlert ? "_start" : "_end");
                    String message = vacation.getTitle()
                            + (startAlert ? " is starting today." : " is ending today.");
                    try {
                        AlertScheduler.schedule(this, requestId, vacation.getTitle(),
                                message, triggerTime);
                        showMessage((startAlert ? "Start" : "End") + " reminder set for "
                                + date.format(DATE_FORMAT) + " at "
                                + String.format(Locale.US, "%02d:%02d", hour, minute));
                    } catch (IllegalArgumentException | SecurityException scheduleRejected) {
                        showMessage(scheduleRejected.getMessage());
                    } catch (Exception failed) {
                        showMessage("Unable to schedule the reminder.");
                    }
                },
                suggestion.getHour(), suggestion.getMinute(), false);
        picker.setTitle((startAlert ? "Start" : "End") + " reminder: "
                + date.format(DATE_FORMAT));
        picker.show();
    }
}
