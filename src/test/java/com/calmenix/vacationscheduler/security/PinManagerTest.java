/*
 * Tests PinManager against a Robolectric application context, with the security package
 * instrumented so that its code runs with Robolectric's shadows. Each test gets a fresh manager,
 * verifyPin reports a Result value, and lockout timing is driven by advancing the main looper's
 * clock.
 */
package com.calmenix.vacationscheduler.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calmenix.vacationscheduler.security")
public class PinManagerTest {
    private final PinManager pins = new PinManager(RuntimeEnvironment.getApplication());

    @Test
    public void aPinIsExactlySixAsciiDigits() {
        assertTrue(PinManager.isValidPin("012345"));
        assertFalse(PinManager.isValidPin("12 456"));
        // Digits from another script are refused, because only ASCII 0 to 9 count.
        assertFalse(PinManager.isValidPin("١٢٣٤٥٦"));
        assertFalse(PinManager.isValidPin(null));
    }

    @Test
    public void setupHappensOnceAndRefusesABadPin() throws Exception {
        // Verifying before any PIN is set reports NOT_CONFIGURED rather than INVALID_PIN.
        assertEquals(PinManager.Result.NOT_CONFIGURED, pins.verifyPin("123456"));
        assertThrows(IllegalArgumentException.class, () -> pins.setupPin("12345a"));
        // A rejected setup leaves the manager unconfigured.
        assertFalse(pins.isConfigured());

        pins.setupPin("123456");
        // A second setup is refused, and the first PIN still verifies.
        assertThrows(IllegalStateException.class, () -> pins.setupPin("654321"));
        assertEquals(PinManager.Result.SUCCESS, pins.verifyPin("123456"));
        assertEquals(PinManager.Result.INVALID_PIN, pins.verifyPin("654321"));
    }

    @Test
    public void badlyFormattedPinsCountAndALapsedLockoutGivesFiveMoreTries() throws Exception {
        pins.setupPin("123456");
        // Malformed input still counts as a failed attempt: four give INVALID_PIN and the fifth
        // gives LOCKED.
        for (int i = 0; i < 4; i++) assertEquals(PinManager.Result.INVALID_PIN, pins.verifyPin("12"));
        assertEquals(PinManager.Result.LOCKED, pins.verifyPin("12"));

        // Idling the main looper for 60 seconds moves the clock past the lockout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        for (int i = 0; i < 4; i++) assertEquals(PinManager.Result.INVALID_PIN, pins.verifyPin("000000"));
        // After the lockout lapses, four failures don't lock and a correct PIN succeeds. The next
        // five failures lock again, so a success resets the count instead of letting failures add
        // up to eight.
        assertEquals(PinManager.Result.SUCCESS, pins.verifyPin("123456"));
        for (int i = 0; i < 4; i++) assertEquals(PinManager.Result.INVALID_PIN, pins.verifyPin("000000"));
        assertEquals(PinManager.Result.LOCKED, pins.verifyPin("000000"));
    }
}
