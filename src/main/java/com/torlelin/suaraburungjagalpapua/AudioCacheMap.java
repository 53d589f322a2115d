/*
 * Each URI maps to one mutable CacheItem holding complete, status, path and progress. Getters
 * never add entries and answer unknown URIs with defaults: an empty item, NONE, "" or false. The
 * map becomes a JSON array for AudioCacheSaver and is read back for AudioCacheLoader, or is
 * written to a Parcel to travel in an intent. Both formats carry the same five fields per entry.
 * Only status changes are reported to the listener; progress, path or complete alone are not.
 */
package com.torlelin.suaraburungjagalpapua;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * AudioCache that keeps one CacheItem per URI. Setters create the item when the URI is not in
 * the map yet. Screens read and write it from background tasks while broadcasts update it on the
 * main thread, so map access is synchronized. The listener is not parcelled.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    /**
     * One shared instance for callers that need a map with no entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Guarded by this object's monitor: every access to a map other code can see happens inside a
     * synchronized method or block.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Not guarded by the lock; notifyStatus reads it once.
     */
    private StatusListener listener;

    // Returns the item for uri, adding a new one when absent.
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.Status status) {
        // Reading the field once means a concurrent setListener(null) between the check and the
        // call cannot lead to a call on null.
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets CacheItem.empty() and is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        // Always the same folder under external storage; nothing here creates it.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torlelin.suaraburungjagalpapua/cache").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        // Replaces any earlier listener; only one is kept.
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        // Progress alone is never reported to the listener.
        item(uri).progress = progress;
    }

    @Override
    public void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status) {
        // Both fields change under one lock, so a reader never sees the new status with the old
        // progress.
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            item.status = status;
        }
        // The listener is called outside the lock.
        notifyStatus(uri, status);
    }

    @Override
    public void setItemStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // As in setItemStatusWithProgress, listener code never runs while this map's monitor is
        // held.
        notifyStatus(uri, status);
    }

    @Override
    public synchronized void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public synchronized void setItemComplete(String uri, boolean complete) {
        item(uri).complete = complete;
    }

    @Override
    public synchronized boolean contains(String uri) {
        // True for any URI ever set, even when its download is not complete.
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Only the complete flag counts; status and path are not checked.
        return item != null && item.complete;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    @Override
    public String getDisplayName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : "";
    }

    /**
     * A file in the cache folder named by the MD5 of the URI, plus the URI's file extension when
     * it has one.
     */
    @Override
    public String generatePath(String uri) {
        String name = md5(uri);
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(getCacheFolder(), name).getPath();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps two digits per byte: 0x0a gives "0a", and a negative byte such as
                // 0xff gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5. This is only a fallback.
            return Integer.toHexString(text.hashCode());
        }
    }

    /**
     * Used by AudioCacheSaver: one object per entry.
     */
    synchronized JSONArray toJson() throws JSONException {
        // Entries come out in HashMap order, which is unspecified.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("complete", item.complete);
            // Status is stored by enum name, so renaming a Status constant makes files saved
            // earlier fail in fromJson.
            object.put("status", item.status.name());
            object.put("path", item.path);
            object.put("progress", item.progress);
            array.put(object);
        }
        return array;
    }

    /**
     * Used by AudioCacheLoader: the reverse of toJson.
     */
    static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (int i = 0; i < array.length(); i++) {
            // Keys must match those written by toJson.
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.complete = object.getBoolean("complete");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.path = object.getString("path");
            item.progress = object.getInt("progress");
            // A repeated uri keeps the last entry.
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Layout: the count, then for each entry the uri, complete as 0 or 1, the status name,
        // path and progress. createFromParcel reads them back in this exact order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.complete ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    /**
     * A map built here has no listener until setListener is called.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                String uri = source.readString();
                CacheItem item = new CacheItem();
                item.complete = source.readInt() != 0;
                item.status = CacheItem.Status.valueOf(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
