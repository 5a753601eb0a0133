/*
 * Formats playback times and byte sizes as display strings, and scales byte counts for progress
 * bars.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times as "m:ss" or "h:mm:ss", and byte counts for download progress.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String formatTime(int ms) {
        // Milliseconds are truncated to whole seconds: 61999 gives 61, shown as "1:01".
        return formatDuration(ms / 1000);
    }

    public static String formatDuration(int seconds) {
        if (seconds >= 3600) {
            // 3725 seconds gives "1:02:05"; Locale.US keeps ASCII digits whatever the device
            // locale.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Under an hour the minutes are unpadded: 59 gives "0:59", 600 gives "10:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** format takes the size as its one %s. */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** format takes the sizes done and total as its two %s. */
    public static String formatProgressBytes(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Byte counts in KiB, one scale for a progress bar's max and progress alike. */
    public static int toProgressValue(long bytes) {
        // Integer division drops the remainder: 1536 bytes give 1.
        return (int) (bytes / 1024);
    }
}
