/*
 * A mutable holder whose fields AudioCacheMap changes under its own lock; items are made through
 * the package-private constructor.
 */
package com.brirenex.lguvickyslmr;

/**
 * One audio file of the cache: its key (the URL), where it is stored, its size, its status and
 * whether the file is in the cache.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    /**
     * An empty path means no file has been assigned; AudioCacheMap.trim and getFile both test for
     * it.
     */
    public String path = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    /**
     * Set when the file is in the cache: a finished download sets it, a delete clears it.
     */
    public boolean flag;

    CacheItem(final String key)
    {
        this.key = key;
    }

    /**
     * An item with an empty key that belongs to no map.
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
