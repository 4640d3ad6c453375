/*
 * A callback that receives a cache key together with its new cache status.
 */
package com.brirenex.lguvickyslmr;

public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
