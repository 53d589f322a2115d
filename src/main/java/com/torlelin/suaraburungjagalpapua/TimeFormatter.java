/*
 * Turns a millisecond count into clock text, dropping any part of a second.
 */
package com.torlelin.suaraburungjagalpapua;

/**
 * Formats milliseconds as m:ss, or h:mm:ss from an hour on; a negative time reads 0:00.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int msecs) {
        int seconds = Math.max(msecs, 0) / 1000;
        int hours = seconds / 3600;
        // For 3725000 ms: seconds is 3725, hours is 1 and minutes is 62 % 60 = 2, giving 1:02:05.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
