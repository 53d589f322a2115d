package com.torlelin.suaraburungjagalpapua;

/**
 * Told of the cache service's connection; the screens only hold and clear one.
 */
public interface CacheConnectionListener {
}
