/*
 * Handles one request at a time on the IntentService worker thread. It looks up the map registered
 * under the request's filename, saves it, and sends the outcome with the filename through
 * LocalBroadcastManager. A map that is not registered ends in ERROR, and so does an IOException
 * from save, which is printed.
 */
package com.brirenex.lguvickyslmr;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name and
 * replies SAVED, ERROR or CANCELLED. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA_FILENAME = "com.brirenex.lguvickyslmr.extra.FILENAME";
    /**
     * Apart from the download notification of AudioCacheService, which stays while it downloads.
     */
    static final int NOTIFICATION_ID = 2;
    /**
     * Set in onDestroy on the main thread and read on the worker thread, hence volatile; a request
     * handled after it is set is answered CANCELLED without saving.
     */
    private volatile boolean stopped;

    public AudioCacheSaver()
    {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * On the "audio_cache" channel that AudioCacheService creates.
     */
    static Notification foregroundNotification(final Context context)
    {
        // AudioCacheUpdater posts this same notification under the same id, so both services share
        // one notification entry.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Entering the foreground in onCreate, before any request is handled, keeps the
        // notification up for as long as the service runs.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // Starts as ERROR, so both a missing map and a failed save fall through to it.
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brirenex.lguvickyslmr.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
}
