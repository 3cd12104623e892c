/*
 * Reads and writes the welcome steps' acceptance flags in a private shared-preferences file, the
 * same file Keychain uses. Writes go through apply(), which updates the in-memory values at once
 * and saves them to disk in the background.
 */
package com.welmeto.sigtrax.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The welcome steps' acceptances, kept in the app's preferences file.
 */
public final class SettingsStore {
    private static final String PREFERENCES = "com.sigtrax.preferences";
    private static final String EULA_ACCEPTED = "eula_accepted";
    private static final String BETA_ACCEPTED = "beta_accepted";

    private SettingsStore() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void ensureDefaults(Context context) {
        SharedPreferences preferences = preferences(context);
        // Only an absent key is written, so a stored acceptance is never reset to false.
        if (!preferences.contains(EULA_ACCEPTED)) {
            preferences.edit().putBoolean(EULA_ACCEPTED, false).apply();
        }
    }

    public static boolean isEulaAccepted(Context context) {
        // A key that was never set also reads as false.
        return preferences(context).getBoolean(EULA_ACCEPTED, false);
    }

    public static void setEulaAccepted(Context context, boolean accepted) {
        preferences(context).edit().putBoolean(EULA_ACCEPTED, accepted).apply();
    }

    public static void setBetaAccepted(Context context, boolean accepted) {
        preferences(context).edit().putBoolean(BETA_ACCEPTED, accepted).apply();
    }
}
