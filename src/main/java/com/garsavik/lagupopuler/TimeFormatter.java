/*
 * Formats millisecond positions as minutes and seconds.
 */
package com.garsavik.lagupopuler;

import java.util.Locale;

/**
 * Playback times as "m:ss".
 */
public class TimeFormatter {

    /** ms in milliseconds; a negative time (unknown) shows as "0:00". */
    public static String format(int ms) {
        // Minutes never roll into hours: 125000 gives "2:05" and 3600000 gives "60:00".
        int seconds = ms < 0 ? 0 : ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
