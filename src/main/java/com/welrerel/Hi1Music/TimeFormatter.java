/*
 * Converts a millisecond count into a clock-style string, showing the hours field only once the
 * time reaches one hour; the private constructor leaves only the static method in use.
 */
package com.welrerel.Hi1Music;

import java.util.Locale;

/**
 * Formats track times for the player controls.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Returns "m:ss", or "h:mm:ss" from one hour on; a negative time reads "0:00".
     */
    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        // Example: 3,725,000 ms is 3725 s, so hours 1, minutes 62 % 60 = 2, seconds 5, giving
        // "1:02:05". Leftover milliseconds are dropped by integer division.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
