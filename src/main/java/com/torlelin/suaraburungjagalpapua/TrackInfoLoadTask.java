/*
 * Abstract AsyncTask base with one shared helper: readTags turns a MediaMetadataRetriever that
 * already has a data source into a TrackInfo.
 */
package com.torlelin.suaraburungjagalpapua;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the background lookups behind the track info dialog, so a screen can hold and
 * cancel whichever one is running.
 */
public abstract class TrackInfoLoadTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Artist, album and year, "" where a tag is missing; null when all three are.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        // Returning null instead of an object of blanks lets the caller treat an untagged file the
        // same as an unreadable one.
        if (artist == null && album == null && year == null) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.artist = artist != null ? artist : "";
        info.album = album != null ? album : "";
        info.year = year != null ? year : "";
        return info;
    }
}
