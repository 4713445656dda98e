package com.calmenix.vacationscheduler;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calmenix.vacationscheduler.database.VacationDatabase;
import com.calmenix.vacationscheduler.entities.Excursion;
import com.calmenix.vacationscheduler.entities.Vacation;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user does: from the manifest's launcher activity, following the intents
 * that each screen starts, on the app's own database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String PIN = "482913";

    protected final Application app = RuntimeEnvironment.getApplication();

    /** The database instance lives as long as the process; each test gets a new data folder. */
    @After
    public void closeDatabase() throws Exception {
        Field field = VacationDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        VacationDatabase database = (VacationDatabase) field.get(null);
        if (database != null) {
            VacationDatabase.databaseExecutor.submit(database::close).get();
            field.set(null, null);
        }
    }

    /** Resolves the launcher activity from the manifest, as Android does, and starts it. */
    protected ActivityController<? extends Activity> launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException missing) {
            throw new AssertionError(missing);
        }
    }

    /** Starts the screen that {@code from} asked for last. */
    protected ActivityController<? extends Activity> follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        return start(next);
    }

    /** A first start: creates the PIN and returns the main menu that opens in its place. */
    @SuppressWarnings("unchecked")
    protected ActivityController<MainActivity> openMainMenu() {
        ActivityController<? extends Activity> pinScreen = launch();
        submitPin(pinScreen.get(), PIN, PIN);
        ActivityController<MainActivity> menu =
                (ActivityController<MainActivity>) follow(pinScreen.get());
        pinScreen.pause().stop().destroy();
        return menu;
    }

    /** Types the entries into the PIN screen's fields, taps its button and waits for the answer. */
    protected void submitPin(Activity pinScreen, String... entries) {
        List<EditText> inputs = views(pinScreen, EditText.class);
        for (int i = 0; i < entries.length; i++) {
            inputs.get(i).setText(entries[i]);
        }
        views(pinScreen, Button.class).get(0).performClick();
        waitUntil(() -> pinScreen.isFinishing() || !pinMessage(pinScreen).equals("Checking PIN..."));
    }

    protected String pinMessage(Activity pinScreen) {
        List<TextView> texts = views(pinScreen, TextView.class);
        return texts.get(texts.size() - 1).getText().toString();
    }

    protected void waitUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
        fail("timed out");
    }

    /** Runs the queued database work and the screen updates that it posts. */
    protected void settle() {
        for (int i = 0; i < 4; i++) {
            onDatabase(() -> null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected <T> T onDatabase(Callable<T> work) {
        try {
            return VacationDatabase.databaseExecutor.submit(work).get();
        } catch (Exception failure) {
            throw new AssertionError(failure);
        }
    }

    protected VacationDatabase database() {
        return VacationDatabase.getDatabase(app);
    }

    protected int saveVacation(String title, String start, String end) {
        onDatabase(() -> {
            database().vacationDAO().insert(new Vacation(title, "Hotel " + title, start, end));
            return null;
        });
        List<Vacation> all = onDatabase(() -> database().vacationDAO().getAllVacations());
        return all.get(all.size() - 1).getVacationId();
    }

    protected int saveExcursion(String title, String date, int vacationId) {
        onDatabase(() -> {
            database().excursionDAO().insert(new Excursion(title, date, vacationId));
            return null;
        });
        List<Excursion> all = onDatabase(() -> database().excursionDAO()
                .getExcursionsForVacation(vacationId));
        return all.get(all.size() - 1).getExcursionId();
    }

    protected void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    protected static <T extends View> List<T> views(Activity screen, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }
}
