/*
 * Callback that receives a file's name together with each new cache status set for it.
 */
package com.torlelin.suaraburungjagalpapua;

/**
 * Told of each status set on a cache item.
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.Status status);
}
