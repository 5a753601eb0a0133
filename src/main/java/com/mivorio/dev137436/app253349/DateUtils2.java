/*
 * Converts between feed dates and the stored text form. parseDate tries each read pattern in
 * order, in strict mode with the US locale and UTC, and returns the first match. format and
 * getCurrentDateString write the stored pattern in UTC. formatRelative renders the gap to now as
 * short relative text. A new SimpleDateFormat is built on each call, so no formatter instance is
 * shared between threads.
 */
package com.mivorio.dev137436.app253349;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the feeds and the database hold them. The stored form is fixed-width UTC, so that it
 * sorts as text in time order.
 */
public final class DateUtils2 {

    private static final String STORED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Formats read from feeds: the stored form, ISO-8601 with an offset, and RFC-822 with or
     * without the weekday and seconds.
     */
    private static final String[] READ_FORMATS = {
            STORED_FORMAT,
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm Z",
            "EEE, dd MMM yyyy HH:mm zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm Z",
            "dd MMM yyyy HH:mm zzz",
    };

    private DateUtils2() {
    }

    private static SimpleDateFormat formatter(String pattern) {
        // Locale.US keeps month and weekday names in English, as feeds write them, whatever the
        // device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // UTC applies to patterns without a zone field; patterns with XXX, Z or zzz take the zone
        // from the text itself.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict mode rejects out-of-range fields, such as day 32, instead of rolling them into
        // the next month.
        format.setLenient(false);
        return format;
    }

    public static String getCurrentDateString() {
        return format(new Date());
    }

    public static String format(Date date) {
        return formatter(STORED_FORMAT).format(date);
    }

    /**
     * The date, or null when the text matches none of the known formats.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : READ_FORMATS) {
            try {
                // DateFormat.parse(String) only needs a leading part of the text to match, so
                // trailing text after a recognised date is ignored. The first pattern that matches
                // wins.
                return formatter(pattern).parse(trimmed);
            } catch (ParseException e) {
                // Try the next format.
            }
        }
        return null;
    }

    public static String formatRelative(Date when, Date now) {
        // A minimum resolution of one minute means the text never counts seconds.
        return DateUtils.getRelativeTimeSpanString(when.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    }
}
