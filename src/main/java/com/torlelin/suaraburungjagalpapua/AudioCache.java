/*
 * Items are keyed by the URI string. In AudioCacheMap, setters add entries on demand and getters
 * answer unknown URIs with defaults.
 */
package com.torlelin.suaraburungjagalpapua;

/**
 * Per-URI record of cached audio files: their status, download progress and local path.
 */
public interface AudioCache {
    CacheItem getItem(String uri);

    String getCacheFolder();

    void setListener(StatusListener listener);

    void setProgress(String uri, int progress);

    /**
     * Sets progress and status in one step, so a listener is told only after both have changed.
     */
    void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemPath(String uri, String path);

    void setItemComplete(String uri, boolean complete);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    String getPath(String uri);

    String getDisplayName(String uri);

    /**
     * Gives a path for a new download; getPath returns the one stored with setItemPath.
     */
    String generatePath(String uri);
}
