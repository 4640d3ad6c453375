/*
 * Handles each request on the IntentService worker thread. It loads the cache file named by
 * AudioCacheSaver.EXTRA_FILENAME into a new AudioCacheMap with the service's default capacity,
 * hands the map to AudioCacheService.registerMap, and sends the outcome as a local broadcast
 * carrying the filename. MERGE_AND_DELETE is not read here; it only travels from request to reply
 * and defaults to false.
 */
package com.brirenex.lguvickyslmr;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map, registers it under that name and
 * replies LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, handing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_MERGE_AND_DELETE = "com.brirenex.lguvickyslmr.extra.MERGE_AND_DELETE";
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader()
    {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCapacity());
            // Checked after the load, so a map read while the service was being destroyed is never
            // registered and the reply is CANCELLED.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // Bad JSON and unknown status names also end here, because load wraps them in
            // IOException.
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brirenex.lguvickyslmr.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
