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
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

            if (artist == null && album == null && year == null) {
                return null;
            }
            TrackInfo info = new TrackInfo();
            info.artist = artist != null ? artist : "";
            info.album = album != null ? album : "";
            info.year = year != null ? year : "";
            return info;
        } catch (RuntimeException e) {
            // The file could not be parsed; reported as a track without tags.
            return null;
        } finally {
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
        if (!isCancelled()) {
            callback.onTrackInfo(result);
        }
    }
}
