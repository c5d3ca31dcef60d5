/*
 * Callback for cache status changes, given the item and its new CacheItem.CacheStatus.
 */
package com.welrerel.Hi1Music;

/**
 * Told when an audio cache item's status changes.
 */
public interface StatusListener {
    void onStatusChanged(String item, CacheItem.CacheStatus status);
}
