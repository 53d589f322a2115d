package com.torlelin.suaraburungjagalpapua;

import android.os.AsyncTask;

/**
 * Common base of the background lookups behind the track info dialog, so a screen can hold and
 * cancel whichever one is running.
 */
public abstract class TrackInfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
