/*
 * A plain holder filled in by IcecastStatsTask.parse; the shared empty instance keeps every number
 * at zero and its title empty.
 */
package com.torlelin.suaraburungjagalpapua;

/**
 * Listener figures and current song of a stream, as given by its server's 7.html page.
 */
public class IcecastStats {
    // Shared instance for "no stats"; callers compare against it by identity.
    private static final IcecastStats EMPTY = new IcecastStats();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String title = "";

    public static IcecastStats empty() {
        return EMPTY;
    }

    public String getTitle() {
        // title is package-visible and can be set to null, so the getter falls back to an empty
        // string.
        return title != null ? title : "";
    }
}
