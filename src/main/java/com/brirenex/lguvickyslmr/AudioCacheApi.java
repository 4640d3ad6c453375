/*
 * Declares the calls a bound client makes on the audio cache, each addressed by an item's key:
 * download and delete requests, reads of an item, its cache flag, path and file name, and direct
 * setters for size, status and flag. Status changes reach the client through one listener.
 */
package com.brirenex.lguvickyslmr;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can call.
 */
public interface AudioCacheApi
{
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean downloadSimple(String key);

    boolean delete(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFile(String key);

    String getCacheDirectory();

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean flag);

    /**
     * The listener is told of every status change of the current cache map.
     */
    void setStatusListener(StatusListener listener);
}
