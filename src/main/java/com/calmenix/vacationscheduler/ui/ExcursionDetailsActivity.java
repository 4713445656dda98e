/*
 * Shows the form for adding or editing one excursion under the vacation named by the launching
 * intent, and schedules that excursion's reminder. Every database read or write runs on
 * VacationDatabase.databaseExecutor and posts its result back with runOnUiThread, while the busy
 * flag and setBusy block repeat taps until that result arrives. Saving and deleting re-check
 * inside runInTransaction that the vacation exists, that the excursion still belongs to it and
 * that its date lies within the vacation's start and end. The reminder path re-reads the stored
 * excursion before it opens a time picker. An excursionId above zero means edit mode; otherwise
 * saving inserts a new row.
 */
package com.calmenix.vacationscheduler.ui;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

public class ExcursionDetailsActivity extends AppCompatActivity {

    /**
     * Reads and prints dates as two-digit month, two-digit day and year. STRICT resolution rejects
     * impossible days such as day 31 in month 04 instead of adjusting them.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("MM/dd/uuuu", Locale.US)
                    .withResolverStyle(ResolverStyle.STRICT);

    private VacationDatabase database;
    private int vacationId;
    private int excursionId;
    /**
     * True while a load, save, delete or reminder lookup is running in the background; the click
     * handlers return early while it is set.
     */
    private boolean busy;

    private EditText titleInput;
    private EditText dateInput;
    private TextView vacationLabel;
    private Button saveButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_excursion_details);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        database = VacationDatabase.getDatabase(getApplicationContext());
        // A missing extra becomes -1. A vacationId of zero or less closes the screen below; an
        // excursionId of zero or less means a new excursion.
        vacationId = getIntent().getIntExtra("vacationId", -1);
        excursionId = getIntent().getIntExtra("excursionId", -1);
        titleInput = findViewById(R.id.editTextExcursionTitle);
        dateInput = findViewById(R.id.editTextExcursionDate);
        vacationLabel = findViewById(R.id.textViewAssociatedVacation);
        saveButton = findViewById(R.id.buttonSaveExcursion);
        deleteButton = findViewById(R.id.buttonDeleteExcursion);

        saveButton.setOnClickListener(v -> saveExcursion());
        deleteButton.setOnClickListener(v -> confirmDelete());
        findViewById(R.id.buttonExcursionAlert).setOnClickListener(v -> setExcursionAlert());

        // The check comes after the listeners are wired, and finish plus return keeps loadDetails
        // from running for an invalid id.
        if (vacationId <= 0) {
            showMessage("Open excursions from a saved vacation.");
            finish();
            return;
        }
        // Passes true only on a fresh start, so after recreation the text the EditText views
        // restored is kept instead of being replaced by stored values.
        loadDetails(savedInstanceState == null);
    }

    private void setBusy(boolean value) {
        busy = value;
        saveButton.setEnabled(!value);
        // Delete stays disabled for a new excursion, which has no row to remove yet.
        deleteButton.setEnabled(!value && excursionId > 0);
    }

    private void loadDetails(boolean populateFields) {
        setBusy(true);
        VacationDatabase.databaseExecutor.execute(() -> {
            try {
                Vacation vacation = database.vacationDAO().getVacationById(vacationId);
                // The excursion is looked up only in edit mode; for a new one it stays null.
                Excursion excursion = excursionId > 0 ? database.excursionDAO().getExcursionById(excursionId) : null;
                runOnUiThread(() -> {
                    // The activity may close while the query runs, so the views are left alone and
                    // finish is not called a second time.
                    if (isFinishing() || isDestroyed()) return;
                    if (vacation == null) {
                        showMessage("This vacation no longer exists.");
                        finish();
                        return;
                    }
                    // An excursion id that belongs to another vacation is treated as missing, so
                    // it cannot be edited under the wrong vacation.
                    if (excursionId > 0 && (excursion == null || excursion.getVacationId() != vacationId)) {
                        showMessage("This excursion is unavailable.");
                        finish();
                        return;
                    }
                    vacationLabel.setText("Vacation: " + vacation.getTitle() + "\n"
                            + vacation.getStartDate() + " - " + vacation.getEndDate());
                    if (populateFields && excursion != null) {
                        titleInput.setText(excursion.getTitle());
                        dateInput.setText(excursion.getExcursionDate());
                    }
                    // Only a successful load clears busy; the paths that finish leave the buttons
                    // disabled.
                    setBusy(false);
                });
            } catch (Exception exception) {
                // This catch runs on the executor thread; reportFailure moves the message to the
                // UI thread.
                reportFailure("Unable to load excursion details.");
            }
        });
    }

    private LocalDate parseDate(String value) {
        // A single-digit month or day fails here before the formatter runs. DateTimeParseException
        // is not an IllegalArgumentException, so in the background paths a badly formed stored
        // date reaches the generic catch.
        if (!value.matches("\\d{2}/\\d{2}/\\d{4}")) {
            throw new IllegalArgumentException("Invalid date format");
        }
        LocalDate parsed = LocalDate.parse(value, DATE_FORMAT);
        // A year 0 such as "01/01/0000" passes both the regex and the formatter, so a year below 1
        // is rejected here.
        if (parsed.getYear() < 1) throw new IllegalArgumentException("Invalid year");
        return parsed;
    }

    private void saveExcursion() {
        if (busy) return;
        // Input is trimmed, so a title of only spaces counts as empty.
        String title = titleInput.getText().toString().trim();
        String dateStr = dateInput.getText().toString().trim();
        if (title.isEmpty()) {
            titleInput.setError("Enter an excursion title.");
            titleInput.requestFocus();
            return;
        }

        LocalDate excursionDate;
        try {
            // Only the format is checked here; the vacation range needs a database read and is
            // checked on the background thread.
            excursionDate = parseDate(dateStr);
        } catch (Exception exception) {
            dateInput.setError("Enter a valid date as MM/dd/yyyy.");
            dateInput.requestFocus();
            return;
        }

        // The trimmed text is stored as typed, not rebuilt from the LocalDate. parseDate has
        // accepted it, so later parseDate calls on the stored value succeed.
        Excursion excursion = new Excursion(title, dateStr, vacationId);
        // With the id set, update targets the existing row; a new excursion gets its id from
        // insert.
        if (excursionId > 0) excursion.setExcursionId(excursionId);
        setBusy(true);
        VacationDatabase.databaseExecutor.execute(() -> {
            try {
                // The vacation read, the date check and the write share one runInTransaction
                // block. An exception thrown inside leaves the block and reaches the catches
                // below, where IllegalArgumentException messages are shown as written.
                database.runInTransaction(() -> {
                    Vacation vacation = database.vacationDAO().getVacationById(vacationId);
                    if (vacation == null) {
                        throw new IllegalArgumentException("This vacation no longer exists.");
                    }
                    LocalDate vacationStart = parseDate(vacation.getStartDate());
                    LocalDate vacationEnd = parseDate(vacation.getEndDate());
                    // The bounds are inclusive: a date equal to the start or the end passes, since
                    // only isBefore start or isAfter end rejects it.
                    if (excursionDate.isBefore(vacationStart) || excursionDate.isAfter(vacationEnd)) {
                        throw new IllegalArgumentException("Excursion date must be between "
                                + vacation.getStartDate() + " and " + vacation.getEndDate() + ".");
                    }

                    if (excursionId > 0) {
                        Excursion current = database.excursionDAO().getExcursionById(excursionId);
                        if (current == null || current.getVacationId() != vacationId) {
                            throw new IllegalArgumentException("This excursion is unavailable.");
                        }
                        // Any count other than exactly one ends in the generic save message.
                        int updatedRows = database.excursionDAO().update(excursion);
                        if (updatedRows != 1) {
                            throw new IllegalStateException("Update failed");
                        }
                    } else {
                        database.excursionDAO().insert(excursion);
                    }
                });
                // An edit may change the date, so the old reminder is cancelled once the write has
                // succeeded, and the toast asks the user to set it again.
                if (excursionId > 0) cancelExcursionAlert();
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    showMessage(excursionId > 0 ? "Excursion saved. Set its reminder again." : "Excursion saved.");
                    finish();
                });
            } catch (IllegalArgumentException exception) {
                reportFailure(exception.getMessage());
            } catch (Exception exception) {
                reportFailure("Unable to save the excursion. Please try again.");
            }
        });
    }

    private void confirmDelete() {
        // A new excursion has no row to delete, so no dialog is shown for it.
        if (busy || excursionId <= 0) return;
        new AlertDialog.Builder(this)
                .setTitle("Delete excursion?")
                .setMessage("This permanently deletes the excursion.")
                .setPositiveButton("Delete", (dialog, which) -> deleteExcursion())
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void deleteExcursion() {
        // The dialog can be confirmed after another operation has started, so busy is checked
        // again.
        if (busy) return;
        setBusy(true);
        VacationDatabase.databaseExecutor.execute(() -> {
            try {
                database.runInTransaction(() -> {
                    // Re-reading the row checks ownership against current data and passes the
                    // stored entity to delete.
                    Excursion current = database.excursionDAO().getExcursionById(excursionId);
                    if (current == null || current.getVacationId() != vacationId) {
                        throw new IllegalArgumentException("This excursion is unavailable.");
                    }
                    int deletedRows = database.excursionDAO().delete(current);
                    if (deletedRows != 1) {
                        throw new IllegalStateException("Delete failed");
                    }
                });
                // The reminder is cancelled only after the delete has succeeded; a failed delete
                // keeps it.
                cancelExcursionAlert();
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    showMessage("Excursion deleted.");
                    finish();
                });
            } catch (IllegalArgumentException exception) {
                reportFailure(exception.getMessage());
            } catch (Exception exception) {
                reportFailure("Unable to delete the excursion.");
            }
        });
    }

    private void cancelExcursionAlert() {
        // The key is built the same way as in chooseExcursionAlertTime, so this cancels the
        // reminder scheduled there.
        AlertScheduler.cancel(getApplicationContext(), "excursion_" + excursionId);
    }

    private void setExcursionAlert() {
        if (busy) return;
        // A reminder key needs a stored excursion id, which a new excursion does not have yet.
        if (excursionId <= 0) {
            showMessage("Save the excursion first, then reopen it to set an alert.");
            return;
        }
        // When ensurePermissions returns false, this tap schedules nothing.
        if (!AlertPermissionHelper.ensurePermissions(this)) return;
        setBusy(true);
        VacationDatabase.databaseExecutor.execute(() -> {
            try {
                // The title and date come from the database, not the form, so the reminder uses
                // saved values even while the fields hold unsaved edits.
                Excursion excursion = database.excursionDAO().getExcursionById(excursionId);
                Vacation vacation = database.vacationDAO().getVacationById(vacationId);
                if (vacation == null || excursion == null || excursion.getVacationId() != vacationId) {
                    throw new IllegalArgumentException("This excursion is unavailable.");
                }
                LocalDate excursionDate = parseDate(excursion.getExcursionDate());
                LocalDate vacationStart = parseDate(vacation.getStartDate());
                LocalDate vacationEnd = parseDate(vacation.getEndDate());
                if (excursionDate.isBefore(vacationStart) || excursionDate.isAfter(vacationEnd)) {
                    throw new IllegalArgumentException("The excursion date must be during its vacation.");
                }
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // Busy is cleared before the picker opens, because picking a time needs no
                    // further background work.
                    setBusy(false);
                    chooseExcursionAlertTime(excursion, excursionDate);
                });
            } catch (IllegalArgumentException exception) {
                reportFailure(exception.getMessage());
            } catch (Exception exception) {
                reportFailure("Unable to load the excursion for its reminder.");
            }
        });
    }

    private void chooseExcursionAlertTime(Excursion excursion, LocalDate date) {
        // The picker suggests two minutes from now. LocalTime wraps at midnight, so 23:59 suggests
        // 00:01.
        LocalTime suggestion = LocalTime.now().plusMinutes(2);
        TimePickerDialog picker = new TimePickerDialog(this, (view, hour, minute) -> {
            // The picked hour and minute join the excursion date in the device's default zone
            // before conversion to epoch milliseconds. Hour 14 and minute 5 give 14:05 local time
            // on that date.
            long alertAt = date.atTime(hour, minute)
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli();
            try {
                AlertScheduler.schedule(this, "excursion_" + excursion.getExcursionId(),
                        excursion.getTitle(), excursion.getTitle() + " is scheduled for today.",
                        alertAt);
                // %02d pads both fields, so hour 9 and minute 5 show as 09:05, in 24-hour form
                // even though the picker uses 12-hour display.
                showMessage("Excursion reminder set for " + date.format(DATE_FORMAT) + " at "
                        + String.format(Locale.US, "%02d:%02d", hour, minute));
            } catch (IllegalArgumentException | SecurityException exception) {
                // The picker callback runs on the UI thread, so these toasts need no
                // runOnUiThread.
                showMessage(exception.getMessage());
            } catch (Exception exception) {
                showMessage("Unable to schedule the excursion reminder.");
            }
        }, suggestion.getHour(), suggestion.getMinute(), false);
        picker.setTitle("Excursion reminder: " + date.format(DATE_FORMAT));
        picker.show();
    }

    /**
     * Shared failure path for background work. On the UI thread it clears busy and shows the
     * message, unless the activity is closing.
     */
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
}
