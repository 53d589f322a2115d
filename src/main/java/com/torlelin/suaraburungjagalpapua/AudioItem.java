/*
 * Plain mutable fields carry the texts and the source. The Parcelable code lets an item travel in
 * intents, such as AudioService's CURRENT_ITEM extra. For playback, two items are the same track
 * when source and url match, as isSameTrack and areSameTrack check.
 */
package com.torlelin.suaraburungjagalpapua;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream, with its texts.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; each name is also the word that marks it in a _track_types array.
     */
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * empty() hands out this one shared instance each time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String url;
    public String title;
    public String description;
    /**
     * These three start as "" and are not set by the constructor.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * True for a web link, which share texts append.
     */
    public boolean hasUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Only a remote file can be downloaded to the cache.
     */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    public boolean isSameTrack(AudioItem item) {
        // Title and other texts are not compared; a null url is never the same track, not even as
        // itself.
        return item != null && source == item.source && url != null && url.equals(item.url);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == b || a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads match the order
            // writeToParcel used for url, title and description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The source is set last because it follows year in the parcel.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
