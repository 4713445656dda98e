/*
 * Base class for the Robolectric tests. It starts screens from real intents, types and taps
 * through their views, and runs queued database work together with the main looper so each
 * assertion sees a settled screen. Data is seeded straight through the DAOs on the executor the
 * app itself uses.
 */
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calmenix.vacationscheduler.database.VacationDatabase;
import com.calmenix.vacationscheduler.entities.Excursion;
import com.calmenix.vacationscheduler.entities.Vacation;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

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
        // The singleton is private, so reflection reaches it. Closing on the database executor
        // puts the close after any work still queued there, and clearing the field makes the next
        // getDatabase build a new instance.
        Field field = VacationDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        VacationDatabase database = (VacationDatabase) field.get(null);
        if (database != null) {
            onDatabase(() -> { database.close(); return null; });
            field.set(null, null);
        }
    }

    /** Resolves the launcher activity from the manifest, as Android does, and starts it. */
    protected ActivityController<? extends Activity> launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected ActivityController<? extends Activity> start(Intent intent) {
        try {
            // setup runs create, start, post-create, resume and visible, so the screen is fully
            // shown before settle runs the work it queued.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException missing) {
            throw new AssertionError(missing);
        }
    }

    /** Starts the screen that {@code from} asked for last. */
    protected ActivityController<? extends Activity> follow(Activity from) {
        // Takes the most recent intent the screen started off the shadow's queue, so a second
        // follow needs a second start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        return start(next);
    }

    /** A first start: creates the PIN and returns the main menu that opens in its place. */
    @SuppressWarnings("unchecked")
    protected ActivityController<MainActivity> openMainMenu() {
        ActivityController<? extends Activity> pinScreen = launch();
        // On a first start the PIN screen has a PIN field and a confirmation field, so the same
        // value goes into both.
        submitPin(pinScreen.get(), PIN, PIN);
        ActivityController<MainActivity> menu =
                (ActivityController<MainActivity>) follow(pinScreen.get());
        pinScreen.pause().stop().destroy();
        return menu;
    }

    protected ActivityController<? extends Activity> openVacationList() {
        MainActivity menu = openMainMenu().get();
        tap(menu, R.id.buttonViewVacations);
        return follow(menu);
    }

    /** Taps the first row of a list and returns the screen that it opens. */
    protected Activity openFirstRow(Activity list, int listId) {
        ((ListView) list.findViewById(listId)).performItemClick(null, 0, 0);
        // performItemClick with a null view, position 0 and id 0 calls the list's item click
        // listener as a tap on the first row would.
        return follow(list).get();
    }

    protected Activity openFirstVacation() {
        return openFirstRow(openVacationList().get(), R.id.listViewVacations);
    }

    protected Activity openExcursionList() {
        Activity vacation = openFirstVacation();
        tap(vacation, R.id.buttonViewExcursions);
        return follow(vacation).get();
    }

    /** Types the entries into the PIN screen's fields, taps its button and waits for the answer. */
    protected void submitPin(Activity pinScreen, String... entries) {
        List<EditText> inputs = views(pinScreen, EditText.class);
        // Fields are filled in view-tree order, so entries must follow the order the fields appear
        // in; any extra fields keep their contents.
        for (int i = 0; i < entries.length; i++) inputs.get(i).setText(entries[i]);
        views(pinScreen, Button.class).get(0).performClick();
        // The answer arrives after the tap, so this polls. Every 5 ms it idles the main looper to
        // deliver posted results, giving up after 20 seconds.
        long deadline = System.currentTimeMillis() + 20_000;
        // A finishing screen has moved on, and any message other than the checking one is the
        // answer, so either ends the wait.
        while (!pinScreen.isFinishing() && pinMessage(pinScreen).equals("Checking PIN...")) {
            if (System.currentTimeMillis() > deadline) fail("no answer from the PIN screen");
            LockSupport.parkNanos(5_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected String pinMessage(Activity pinScreen) {
        List<TextView> texts = views(pinScreen, TextView.class);
        // The last TextView in view-tree order is taken as the PIN screen's message line.
        return texts.get(texts.size() - 1).getText().toString();
    }

    /** Runs the queued database work and the screen updates that it posts. */
    protected void settle() {
        // Each of the four rounds waits for everything already queued on the single database
        // thread by queuing an empty task behind it. It then runs the main-thread updates that
        // work posted, which may queue more database work.
        for (int i = 0; i < 4; i++) {
            onDatabase(() -> null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected <T> T onDatabase(Callable<T> work) {
        try {
            // Blocks the test thread until the task has run on the app's own database thread, so
            // test queries are ordered with the screens' queries; any failure fails the test.
            return VacationDatabase.databaseExecutor.submit(work).get();
        } catch (Exception failure) {
            throw new AssertionError(failure);
        }
    }

    protected VacationDatabase database() {
        return VacationDatabase.getDatabase(app);
    }

    protected int saveVacation(String title, String start, String end) {
        return onDatabase(() -> {
            database().vacationDAO().insert(new Vacation(title, "Hotel " + title, start, end));
            List<Vacation> all = database().vacationDAO().getAllVacations();
            // Rows come back in vacationId order and a new generated key is larger than existing
            // ones, so the last row is the one just inserted.
            return all.get(all.size() - 1).getVacationId();
        });
    }

    protected int saveExcursion(String title, String date, int vacationId) {
        return onDatabase(() -> {
            database().excursionDAO().insert(new Excursion(title, date, vacationId));
            List<Excursion> all = database().excursionDAO().getExcursionsForVacation(vacationId);
            // Within one vacation the excursions also come back in key order, so the last is the
            // new one.
            return all.get(all.size() - 1).getExcursionId();
        });
    }

    protected void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Settling after the click finishes the database work it queued and the screen updates that
     * work posts before the next assertion.
     */
    protected void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Taps a button of the dialog that is showing. */
    protected void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    protected static List<String> rows(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // Each adapter item is cast to String, so this suits only lists whose adapters hold
        // display strings.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    protected static <T extends View> List<T> views(Activity screen, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), type, found);
        return found;
    }

    protected static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Depth first with the parent before its children, so list order matches layout-tree
        // order; index lookups such as views(...).get(0) depend on it.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }
}
