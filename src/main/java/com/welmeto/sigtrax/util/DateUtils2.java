/*
 * Converts between epoch milliseconds and the server's compact UTC timestamps, and formats times
 * in UTC for display. Each call builds its own formatter set to UTC, so no SimpleDateFormat
 * instance is shared between threads.
 */
package com.welmeto.sigtrax.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the server writes them (yyyyMMdd'T'HHmmss'Z', UTC) and as the lists show them.
 */
public class DateUtils2 {

    private static SimpleDateFormat utc(String pattern, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatTimestamp(long time) {
        return utc("yyyyMMdd'T'HHmmss'Z'", Locale.US).format(new Date(time));
    }

    /** 0 for text that is not a server timestamp. */
    public static long parseTimestamp(String text) {
        try {
            return utc("yyyyMMdd'T'HHmmss'Z'", Locale.US).parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public static Date parseDate(String text) {
        // Text that cannot be parsed gives the Date at epoch millisecond 0.
        return new Date(parseTimestamp(text));
    }

    public static String formatUtc(long time) {
        // This display form uses the default locale, unlike the server form, which is fixed to the
        // US locale.
        return utc("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.getDefault()).format(new Date(time));
    }
}
