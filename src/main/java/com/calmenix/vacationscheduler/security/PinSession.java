/*
 * Holds a process-wide unlocked flag with plain set and read calls; volatile makes a change made
 * on one thread visible to the others.
 */
package com.calmenix.vacationscheduler.security;

/**
 * The one process-wide unlocked flag. VacationApplication locks it when the process starts and
 * when the app is left; PinActivity unlocks it after a correct PIN.
 */
public final class PinSession {
    private static volatile boolean unlocked = false;

    private PinSession() {
    }

    public static void lock() {
        unlocked = false;
    }

    public static void unlock() {
        unlocked = true;
    }

    public static boolean isUnlocked() {
        return unlocked;
    }
}
