package com.brirenex.lguvickyslmr;

public interface StatusListener
{
    void onStatusChanged(String filename, CacheItem.CacheStatus status);
}
