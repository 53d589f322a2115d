/*
 * A single-method callback that hands a track's loaded tags to a screen.
 */
package com.torlelin.suaraburungjagalpapua;

/**
 * Receives the tags of a track on the main thread. The info is null when the track has none.
 */
public interface DialogCallback {
    void onTrackInfo(TrackInfo info);
}
