/*
 * Keeps the user's account (username, password hash, e-mail, identifier and device id) and the
 * in-app purchase flags in the same shared-preferences file that SettingsStore uses. Every
 * accessor is static and reads through one static application context, so a Keychain must have
 * been constructed before any of them is called. Writes use commit(), which saves to disk before
 * it returns. saveAccount takes a password hash, such as the salted SHA-256 hex string that
 * hashWithSalt produces.
 */
package com.welmeto.sigtrax.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The account and purchase store, kept in the app's preferences. The username is the
 * "traxteam_username" preference that the settings screen watches.
 */
public class Keychain {

    private static final String USERNAME = "traxteam_username";
    private static final String PASSWORD = "keychain_password";
    private static final String EMAIL = "keychain_email";
    private static final String IDENTIFIER = "keychain_identifier";
    private static final String DEVICE_ID = "keychain_device_id";
    private static final String DT_FLAG = "iab_dt_flag";
    private static final String ST_FLAG = "iab_st_flag";
    private static final String TT_COUNT = "iab_tt_count";
    private static final String TT_EXPIRY = "iab_tt_expiry";
    // The same on every device, since the hash is compared with the one the server keeps.
    private static final String SALT = "com.welmeto.sigtrax";

    private static Context context;

    public Keychain(Context context) {
        // The application context is kept instead of the caller's, so an Activity passed in is not
        // held by the static field.
        Keychain.context = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);
    }

    public static String getUsername() { return prefs().getString(USERNAME, ""); }
    public static String getPassword() { return prefs().getString(PASSWORD, ""); }
    public static String getEmailAddress() { return prefs().getString(EMAIL, ""); }
    public static void setEmailAddress(String email) { prefs().edit().putString(EMAIL, email).commit(); }
    /** Null for a user who has not registered. */
    public static String getIdentifier() { return prefs().getString(IDENTIFIER, null); }
    public static String getDeviceId() { return prefs().getString(DEVICE_ID, ""); }
    public static void setDeviceId(String deviceId) { prefs().edit().putString(DEVICE_ID, deviceId).commit(); }

    /**
     * A random type-4 UUID string, 36 characters long with hyphens.
     */
    public static String newIdentifier() {
        return UUID.randomUUID().toString();
    }

    public static void saveAccount(String username, String passwordHash, String deviceId, String email, String identifier) {
        // All five values are written in a single edit and committed together.
        prefs().edit().putString(USERNAME, username).putString(PASSWORD, passwordHash)
                .putString(DEVICE_ID, deviceId).putString(EMAIL, email)
                .putString(IDENTIFIER, identifier).commit();
    }

    /** Forgets the account of this identifier (deleted on the server); the device id stays. */
    public static void clearCredentials(String identifier) {
        // A null identifier, or one that differs from the stored account's, leaves the credentials
        // in place.
        if (identifier != null && identifier.equals(getIdentifier())) {
            resetCredentials();
        }
    }

    public static void resetCredentials() {
        // The username is set to an empty string while the other three keys are removed, and
        // getUsername reads "" in both cases. The device id and the purchase flags are kept.
        prefs().edit().putString(USERNAME, "").remove(PASSWORD).remove(EMAIL).remove(IDENTIFIER).commit();
    }

    public static boolean getIabDtFlag() { return prefs().getBoolean(DT_FLAG, false); }
    public static void setIabDtFlag(boolean flag) { prefs().edit().putBoolean(DT_FLAG, flag).commit(); }
    public static boolean getIabStFlag() { return prefs().getBoolean(ST_FLAG, false); }
    public static void setIabStFlag(boolean flag) { prefs().edit().putBoolean(ST_FLAG, flag).commit(); }
    /** 0 none, 1 quarter, 2 year. */
    public static int getIabTtCount() { return prefs().getInt(TT_COUNT, 0); }
    public static void setIabTtCount(int count) { prefs().edit().putInt(TT_COUNT, count).commit(); }
    public static long getIabTtExpiry() { return prefs().getLong(TT_EXPIRY, 0); }
    public static void setIabTtExpiry(long expiry) { prefs().edit().putLong(TT_EXPIRY, expiry).commit(); }

    public static String hashWithSalt(String password) {
        try {
            // The salt is put in front of the password and the UTF-8 bytes are hashed, which gives
            // 32 bytes and so a 64-character lowercase hex string.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((SALT + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // "%02x" pads each byte to two digits: 10 gives "0a", and a negative byte such as
                // -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is one of the algorithms every Java platform must support, so this is not
            // expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The billing public key is not shipped with this code, so the key is empty; the billing
     * stand-in does not check it.
     */
    public static String decodeKey() {
        return "";
    }
}
