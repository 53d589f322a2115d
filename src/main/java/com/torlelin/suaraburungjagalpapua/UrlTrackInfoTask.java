/*
 * Runs the lookup on AsyncTask's background thread. The first parameter becomes the retriever's
 * data source and readTags builds the result. onPostExecute then hands the result to the dialog
 * callback on the main thread, unless the task was cancelled.
 */
package com.torlelin.suaraburungjagalpapua;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year from a remote file. The result is null when the file has none of
 * these tags or cannot be read.
 */
public class UrlTrackInfoTask extends TrackInfoLoadTask<String, TrackInfo> {
    private final DialogCallback callback;

    public UrlTrackInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The header map selects the setDataSource overload that takes a network URL; the
            // empty map adds no headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The file could not be reached or parsed; reported as a track without tags.
            return null;
        } finally {
            try {
                // Release happens in finally, so the native retriever is freed on success and on
                // failure alike.
                retriever.release();
            } catch (IOException e) {
                // Nothing left to do
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (!isCancelled()) {
            callback.onTrackInfo(result);
        }
    }
}
