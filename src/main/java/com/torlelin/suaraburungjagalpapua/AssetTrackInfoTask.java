/*
 * Takes one asset descriptor and reads its tags in doInBackground. The result, which may be null,
 * is handed to the DialogCallback given at construction.
 */
package com.torlelin.suaraburungjagalpapua;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from an asset file. The result is null when the file has none of
 * these tags or cannot be read.
 */
public class AssetTrackInfoTask extends TrackInfoLoadTask<AssetFileDescriptor, TrackInfo> {
    private final DialogCallback callback;

    public AssetTrackInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read and any others are ignored; this task closes the one
        // it uses.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Offset and length confine the retriever to this asset's region of the file behind
            // the descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The file could not be parsed; reported as a track without tags.
            return null;
        } finally {
            // Each close step has its own try, so a failed release still lets the descriptor be
            // closed.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to do
            }
            try {
                fd.close();
            } catch (IOException e) {
                // Nothing left to do
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // A cancelled task never calls back.
        if (!isCancelled()) {
            callback.onTrackInfo(result);
        }
    }
}
