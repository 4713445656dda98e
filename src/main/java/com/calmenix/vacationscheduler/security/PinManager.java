/*
 * Keeps a six-digit PIN as a salted PBKDF2-HMAC-SHA256 hash in private shared preferences and
 * checks login attempts against it with a retry limit. setupPin stores the salt and hash once.
 * verifyPin then rederives the hash for each candidate, counts failures and, on the fifth
 * consecutive miss, stores a lockout deadline one minute ahead. Retry state lives in the same
 * preferences as the hash, and the methods that change it are synchronized, so within one instance
 * a check and its counter update happen together.
 */
package com.calmenix.vacationscheduler.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stores the user's PIN using PBKDF2 and a random salt.
 * The PIN itself is never saved in readable form.
 */
public final class PinManager {
    /**
     * verifyPin rederives hashes with the current value, so changing this count makes every stored
     * hash fail to match.
     */
    private static final int ITERATIONS = 120_000;
    /**
     * Reaching this count starts a lockout and resets the counter to 0, so a new lockout needs
     * five more misses after it ends.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * The lockout lasts 60 seconds.
     */
    private static final long LOCKOUT_MS = 60_000L;
    private final SharedPreferences preferences;

    public PinManager(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("capstone_pin", Context.MODE_PRIVATE);
    }

    /**
     * Both stored values must exist; having one without the other counts as unconfigured and lets
     * setupPin run again.
     */
    public boolean isConfigured() {
        return preferences.contains("salt") && preferences.contains("hash");
    }

    public static boolean isValidPin(String pin) {
        return pin != null && pin.matches("[0-9]{6}");
    }

    public synchronized void setupPin(String pin) throws GeneralSecurityException {
        if (isConfigured()) {
            // Keep setup separate from normal login so an attacker cannot overwrite an existing PIN.
            throw new IllegalStateException("A PIN is already configured.");
        }
        if (!isValidPin(pin)) {
            throw new IllegalArgumentException("PIN must contain exactly six digits.");
        }
        // A fresh 16-byte salt for each setup means equal PINs produce different stored hashes.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = derive(pin, salt);
        boolean saved = preferences.edit()
                .putString("salt", encode(salt))
                // Password-based hashing is slow on purpose so guessing attempts take longer.
                .putString("hash", encode(hash))
                .putInt("attempts", 0)
                .putLong("lockedUntil", 0L)
                .commit();
        // The derived hash is cleared from memory after encoding, whether or not the commit
        // succeeded.
        Arrays.fill(hash, (byte) 0);
        if (!saved) {
            throw new IllegalStateException("Unable to save PIN settings.");
        }
    }

    /**
     * Returns the time left in the lockout. Once the stored deadline has passed, it also resets
     * the attempt count and the deadline to 0, so the next check starts clean.
     */
    public synchronized long getRemainingLockoutMillis() {
        long lockedUntil = preferences.getLong("lockedUntil", 0L);
        long now = System.currentTimeMillis();
        if (lockedUntil > now) {
            return lockedUntil - now;
        }
        if (lockedUntil != 0L) {
            saveRetryState(0, 0L);
        }
        return 0L;
    }

    public synchronized Result verifyPin(String pin) throws GeneralSecurityException {
        if (!isConfigured()) {
            return Result.NOT_CONFIGURED;
        }
        // This call also clears an expired lockout before the attempt is counted.
        if (getRemainingLockoutMillis() > 0L) {
            return Result.LOCKED;
        }
        boolean valid = false;
        // A malformed PIN skips derivation but still falls through to the failure count, so
        // "12345" uses up an attempt just like a wrong PIN.
        if (isValidPin(pin)) {
            byte[] salt = Base64.decode(preferences.getString("salt", ""), Base64.NO_WRAP);
            byte[] saved = Base64.decode(preferences.getString("hash", ""), Base64.NO_WRAP);
            byte[] candidate = derive(pin, salt);
            // MessageDigest.isEqual is used so secret data is compared without exposing timing details.
            valid = MessageDigest.isEqual(saved, candidate);
            Arrays.fill(saved, (byte) 0);
            Arrays.fill(candidate, (byte) 0);
        }
        if (valid) {
            saveRetryState(0, 0L);
            return Result.SUCCESS;
        }
        // With 4 stored failures, this miss makes 5, which sets the lockout deadline and returns
        // LOCKED. With 1 stored failure, it saves 2 and returns INVALID_PIN.
        int attempts = preferences.getInt("attempts", 0) + 1;
        if (attempts >= MAX_ATTEMPTS) {
            saveRetryState(0, System.currentTimeMillis() + LOCKOUT_MS);
            return Result.LOCKED;
        }
        saveRetryState(attempts, 0L);
        return Result.INVALID_PIN;
    }

    /**
     * commit returns whether the write landed, and a false result is turned into an exception so
     * retry state is not lost without notice.
     */
    private void saveRetryState(int attempts, long lockedUntil) {
        boolean saved = preferences.edit()
                .putInt("attempts", attempts)
                .putLong("lockedUntil", lockedUntil)
                .commit();
        if (!saved) {
            throw new IllegalStateException("Unable to save PIN retry settings.");
        }
    }

    private static byte[] derive(String pin, byte[] salt) throws GeneralSecurityException {
        // PBKDF2 turns the PIN into a slow-to-verify hash so attackers cannot test every PIN instantly.
        char[] chars = pin.toCharArray();
        // Derives a 256-bit key whose encoded bytes are what gets stored and compared.
        PBEKeySpec spec = new PBEKeySpec(chars, salt, ITERATIONS, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
            Arrays.fill(chars, '\0');
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Outcomes of verifyPin. LOCKED is returned both for an active lockout and for the failure
     * that starts one.
     */
    public enum Result {
        SUCCESS,
        INVALID_PIN,
        LOCKED,
        NOT_CONFIGURED
    }
}
