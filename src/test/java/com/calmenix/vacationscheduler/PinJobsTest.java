/*
 * Tests of the PIN flow: creating a PIN, refusing bad entries, unlocking with a lockout after
 * repeated wrong tries, locking when the app is left long enough, and the main menu's two buttons.
 */
package com.calmenix.vacationscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calmenix.vacationscheduler.security.PinManager;
import com.calmenix.vacationscheduler.ui.PinActivity;
import com.calmenix.vacationscheduler.ui.ReportActivity;
import com.calmenix.vacationscheduler.ui.VacationListActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Jobs 2-5: create PIN, unlock, lock when left, main menu. */
@Config(instrumentedPackages = "com.calmenix.vacationscheduler.security")
public class PinJobsTest extends AppTestCase {

    @Test
    public void createPinStoresItAndOpensTheMainMenuInAClearedTask() {
        Activity pinScreen = launch().get();
        submitPin(pinScreen, PIN, PIN);

        assertTrue(new PinManager(app).isConfigured());
        Intent next = shadowOf(pinScreen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means the PIN screen does not remain behind the menu for Back
        // to return to.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(pinScreen.isFinishing());
    }

    @Test
    public void createPinRefusesShortOrMismatchedEntries() {
        Activity pinScreen = launch().get();
        // Only the first field is filled and no polling follows, because a five-digit PIN is
        // refused at once on the tap.
        views(pinScreen, android.widget.EditText.class).get(0).setText("12345");
        views(pinScreen, android.widget.Button.class).get(0).performClick();
        assertEquals("PIN must contain exactly six digits.", pinMessage(pinScreen));

        submitPin(pinScreen, PIN, "482914");
        assertEquals("PIN entries do not match.", pinMessage(pinScreen));
        assertFalse(new PinManager(app).isConfigured());
    }

    @Test
    public void unlockOpensTheMainMenuAndFiveWrongPinsLockForAMinute() throws Exception {
        // With a PIN already stored, the launch shows the unlock screen, which has a single entry
        // field.
        new PinManager(app).setupPin(PIN);
        Activity pinScreen = launch().get();
        assertEquals("Unlock Vacation Scheduler",
                views(pinScreen, TextView.class).get(0).getText().toString());

        submitPin(pinScreen, "111111");
        assertEquals("Incorrect PIN. Try again.", pinMessage(pinScreen));
        // Four more wrong entries make five in a row, which starts the 60-second lockout.
        for (int i = 0; i < 4; i++) submitPin(pinScreen, "111111");
        assertEquals("Temporarily locked. Try again in 60 seconds.", pinMessage(pinScreen));
        // While locked, even the right PIN is refused.
        submitPin(pinScreen, PIN);
        assertTrue(pinMessage(pinScreen).startsWith("Temporarily locked."));

        // Advancing the main looper's clock 61 seconds passes the one-minute lockout, after which
        // the right PIN opens the menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        submitPin(pinScreen, PIN);
        assertTrue(follow(pinScreen).get() instanceof MainActivity);
    }

    @Test
    public void leavingTheAppLocksItAndUnlockingReturnsToTheOpenScreen() {
        ActivityController<MainActivity> menu = openMainMenu();
        View content = menu.get().findViewById(android.R.id.content);

        // A short stop, as when moving between the app's own screens, keeps it unlocked.
        menu.pause().stop();
        // 500 ms away is short enough that resuming shows the menu again and starts no PIN screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        menu.restart().resume().visible();
        assertTrue(content.isShown());
        assertEquals(null, shadowOf(menu.get()).getNextStartedActivity());

        menu.pause().stop();
        // 701 ms away is long enough to lock, so the limit lies between these two gaps. On resume
        // the content is hidden and the PIN screen is started with returnToPrevious set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(701));
        // visible() makes the window visible, as the system does after each resume.
        menu.restart().resume().visible();
        assertFalse(content.isShown());
        Intent pinIntent = shadowOf(menu.get()).getNextStartedActivity();
        assertTrue(pinIntent.getBooleanExtra("returnToPrevious", false));

        // These calls follow Android's order when one activity covers another: pause the menu,
        // start the PIN screen, then stop the menu.
        menu.pause();
        ActivityController<? extends Activity> pinScreen = start(pinIntent);
        menu.stop();
        submitPin(pinScreen.get(), PIN);
        assertTrue(pinScreen.get().isFinishing());
        // With returnToPrevious set, the PIN screen finishes without starting a new menu, so the
        // existing menu comes back with its state.
        assertEquals(null, shadowOf(pinScreen.get()).getNextStartedActivity());
        pinScreen.pause();
        // Resuming the same menu after the unlock shows its content again.
        menu.restart().resume().visible();
        pinScreen.stop().destroy();
        assertTrue(content.isShown());
    }

    @Test
    public void mainMenuOpensVacationsAndReports() {
        MainActivity menu = openMainMenu().get();
        tap(menu, R.id.buttonViewVacations);
        assertEquals(VacationListActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        tap(menu, R.id.buttonViewReports);
        assertEquals(ReportActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
