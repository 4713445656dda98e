/*
 * Asks for a six-digit PIN, creating one on first run and checking it after that, then records the
 * unlock in PinSession. onCreate picks setup or unlock mode once from PinManager.isConfigured and
 * builds the whole layout in code. submitPin runs the quick format and match checks on the UI
 * thread, hands setup or verification to a single background thread and applies the
 * PinManager.Result back on the UI thread. The busy flag and setBusy keep the inputs and button
 * disabled until that result arrives.
 */
package com.calmenix.vacationscheduler.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calmenix.vacationscheduler.MainActivity;
import com.calmenix.vacationscheduler.security.PinManager;
import com.calmenix.vacationscheduler.security.PinSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry gate for the vacation data. It enables secure window protections before inflating any
 * PIN material, keeps validation off the UI thread, and opens MainActivity only after unlock.
 */
public class PinActivity extends AppCompatActivity {
    /**
     * One thread, so submissions run one at a time in order; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private PinManager pinManager;
    private EditText pinInput;
    private EditText confirmInput;
    private TextView messageView;
    private Button submitButton;
    private boolean setupMode;
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // FLAG_SECURE blocks screenshots and hides the window content in recent-app previews.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        pinManager = new PinManager(this);
        // The mode is chosen once here; the title, button text and confirm field visibility below
        // all follow it.
        setupMode = !pinManager.isConfigured();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        setContentView(root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The 24 dp padding is added on top of the system bar insets.
            int padding = dp(24);
            view.setPadding(bars.left + padding, bars.top + padding, bars.right + padding, bars.bottom + padding);
            return insets;
        });

        TextView title = new TextView(this);
        title.setText(setupMode ? "Create Your PIN" : "Unlock Vacation Scheduler");
        title.setTextSize(26);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);

        TextView explanation = new TextView(this);
        explanation.setText("Enter six digits. Five incorrect attempts cause a 60-second lockout.");
        explanation.setPadding(0, dp(12), 0, dp(12));
        root.addView(explanation);

        pinInput = createPinInput("Six-digit PIN");
        root.addView(pinInput);
        confirmInput = createPinInput("Confirm six-digit PIN");
        // The confirm field exists in both modes but is shown only in setup; in unlock mode it is
        // never read.
        confirmInput.setVisibility(setupMode ? View.VISIBLE : View.GONE);
        root.addView(confirmInput);

        submitButton = new Button(this);
        submitButton.setText(setupMode ? "Save PIN" : "Unlock");
        root.addView(submitButton);

        messageView = new TextView(this);
        messageView.setPadding(0, dp(12), 0, 0);
        root.addView(messageView);
        submitButton.setOnClickListener(view -> submitPin());
    }

    private EditText createPinInput(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Caps typed input at six characters; the digit check is still left to
        // PinManager.isValidPin.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // With state saving off, entered digits are not restored after recreation, and with
        // autofill off, autofill services do not offer or store them.
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return input;
    }

    private void submitPin() {
        if (busy) return;
        String pin = pinInput.getText().toString();
        // Only setup checks the format and confirmation here. In unlock mode any entry, even a
        // short one, goes to verifyPin, and its result decides the outcome.
        if (setupMode) {
            if (!PinManager.isValidPin(pin)) {
                messageView.setText("PIN must contain exactly six digits.");
                return;
            }
            if (!pin.equals(confirmInput.getText().toString())) {
                messageView.setText("PIN entries do not match.");
                return;
            }
        }
        setBusy(true);
        messageView.setText("Checking PIN...");
        executor.execute(() -> {
            try {
                PinManager.Result result;
                if (setupMode) {
                    // setupPin returning normally counts as success; any exception goes to the
                    // catch below.
                    pinManager.setupPin(pin);
                    result = PinManager.Result.SUCCESS;
                } else {
                    result = pinManager.verifyPin(pin);
                }
                // The remaining lockout is read on the background thread right after verification,
                // and only for LOCKED.
                long lockoutMillis = result == PinManager.Result.LOCKED
                        ? pinManager.getRemainingLockoutMillis() : 0;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    setBusy(false);
                    // Both fields are cleared after every outcome, so the digits do not stay in
                    // the views.
                    pinInput.setText("");
                    confirmInput.setText("");
                    if (result == PinManager.Result.SUCCESS) {
                        PinSession.unlock();
                        // With returnToPrevious the screen just closes and shows the activity
                        // beneath it. Otherwise MainActivity starts in a fresh task with
                        // CLEAR_TASK, so Back does not return to this screen.
                        if (getIntent().getBooleanExtra("returnToPrevious", false)) {
                            finish();
                        } else {
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    } else if (result == PinManager.Result.LOCKED) {
                        // Rounds up to whole seconds with a minimum of one: 1500 ms gives (1500 +
                        // 999) / 1000 = 2, and 0 ms gives 1.
                        long seconds = Math.max(1, (lockoutMillis + 999) / 1000);
                        messageView.setText("Temporarily locked. Try again in "
                                + seconds + " seconds.");
                    } else if (result == PinManager.Result.INVALID_PIN) {
                        messageView.setText("Incorrect PIN. Try again.");
                    } else {
                        messageView.setText("PIN settings are unavailable. Reopen the app.");
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    setBusy(false);
                    messageView.setText("Unable to process the PIN. Reopen the app.");
                });
            }
        });
    }

    private void setBusy(boolean value) {
        busy = value;
        submitButton.setEnabled(!value);
        pinInput.setEnabled(!value);
        confirmInput.setEnabled(!value);
    }

    private int dp(int value) {
        // Multiplies by screen density and rounds: 24 at density 2.75 gives 66 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // shutdown lets a running check finish but takes no new tasks; that check's UI callback
        // then sees isDestroyed and does nothing.
        executor.shutdown();
        super.onDestroy();
    }
}
