/*
 * Handles SET_DOWNLOADED requests one at a time on the IntentService worker thread. For each, it
 * stores PATH for KEY, sets the item's flag and DOWNLOADED status, and saves the map under
 * AUDIO_CACHE_FILENAME. It shares AudioCacheSaver's foreground notification and result names.
 */
package com.brirenex.lguvickyslmr;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a finished download in the map of the cache file it belongs to (the registered map, else
 * the one in its file), saves that file and replies SAVED, ERROR or CANCELLED with the request's
 * extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.brirenex.lguvickyslmr.extra.";
    private volatile boolean stopped;

    public AudioCacheUpdater()
    {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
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
        // Any other action is dropped without a reply, the same as a null intent.
        if (intent == null || !"com.brirenex.lguvickyslmr.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null) {
                    // A map loaded here is not registered, so the change reaches only the file. A
                    // missing file throws FileNotFoundException, which is an IOException, so the
                    // reply is ERROR.
                    map = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCapacity());
                }
                // The status is set last because setStatus is the setter that tells the status
                // listener, so the listener hears of DOWNLOADED only after the path and flag are
                // in place.
                map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // putExtras copies every request extra, so receivers get KEY, PATH and the filename back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brirenex.lguvickyslmr.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
