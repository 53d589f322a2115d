/*
 * Holds the cache record for one URI: a status from the enum below, a completion flag, a local
 * file path and an integer progress, all public and mutable.
 */
package com.torlelin.suaraburungjagalpapua;

/**
 * State of one cached URI. A new item has status NONE, is not complete, has an empty path and
 * progress 0.
 */
public class CacheItem {
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public boolean complete;
    public Status status = Status.NONE;
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
