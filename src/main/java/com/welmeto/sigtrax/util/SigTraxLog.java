/*
 * Builds log tags that start with "SigTrax." and passes messages on to android.util.Log. makeTag
 * and d are aliases of classTag and logDebug.
 */
package com.welmeto.sigtrax.util;

import android.util.Log;

/**
 * Log helpers: a tag per class, and calls that only write to android.util.Log.
 */
public final class SigTraxLog {

    private SigTraxLog() {
    }

    public static String classTag(Class<?> cls) {
        // The simple name drops the package, so classTag(MapActivity.class) gives
        // "SigTrax.MapActivity".
        return "SigTrax." + cls.getSimpleName();
    }

    public static String makeTag(Class<?> cls) {
        return classTag(cls);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        logDebug(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String tag, String message, Throwable error) {
        // The throwable's stack trace is written together with the message.
        Log.e(tag, message, error);
    }
}
