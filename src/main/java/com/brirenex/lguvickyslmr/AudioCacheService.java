/*
 * Android service that owns the current audio cache map, starts helper services to download, load
 * and save, and turns their local broadcasts into its own AudioCache broadcasts. Requests arrive
 * as onStartCommand actions or as calls through the binder returned by onBind. download() marks an
 * item QUEUED, stores a target path, starts FileDownloader and raises a count that keeps the
 * service in the foreground. Receivers registered in onCreate update item status, the set of
 * pending keys and that count as replies arrive; when the count falls to zero they start a save if
 * needed and leave the foreground. Maps are kept in a static registry keyed by filename, and
 * savingFilename and loadingFilename stop a second save or load of the same file while one is
 * running.
 */
package com.brirenex.lguvickyslmr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.brirenex.lguvickyslmr.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps an audio cache map, downloads audio files into it and broadcasts
 * the changes of the cache through the local broadcast manager.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Capacity given to every AudioCacheMap this service creates. It is static and not final, and
     * other code reads it through getDefaultCapacity.
     */
    private static int DEFAULT_CAPACITY = 1024;
    /**
     * Registry of maps keyed by cache filename, created lazily by registerMap. Because it is
     * static, it outlives a service instance, and findMap sees entries registered by any instance
     * in the process.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys whose download was started here or reported as DOWNLOADING. The set is created lazily
     * and reset to null when its last key is removed, so isPending and every removal must allow
     * for null.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private String loadingFilename;
    /**
     * Cache file whose map is held in cacheMap. download() stamps it into each request, and
     * FileDownloaderReceiver compares the name echoed back with it. It starts empty, so no reply
     * matches until a file is set.
     */
    String currentFilename = "";
    /**
     * File to load once the running save ends. The saver receiver loads it when it is non-empty,
     * and loadCache clears it when it starts that same file.
     */
    private String queuedFilename = "";
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads not yet finished. It is raised only in
     * startForegroundNotification and lowered by the receivers, with a clamp at zero, which is
     * where the service leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * Time in milliseconds of the last item status change or adopted load, compared with
     * lastSaveTime by hasChangedSinceSave. Both fields start at 0, so nothing counts as changed
     * until a change is stamped.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private StatusListener externalStatusListener;

    /**
     * Given to every map this service creates or adopts. A deleted file becomes a DELETED
     * broadcast; a failed delete becomes an ERROR broadcast with the key and a message naming the
     * path. It is declared before cacheMap, so it is already set when the initializer below reads
     * it.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        public void onDeleted(String key, String path, boolean deleted)
        {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map built at construction time. Its status listener is not set here because itemListener is
     * declared further down and is still null at this point in initialization order. onCreate
     * attaches the listener and sets the cache directory.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);

    static int getDefaultCapacity()
    {
        return DEFAULT_CAPACITY;
    }

    /**
     * Each call raises the download count by one. Every call uses the same notification id, so a
     * single notification stands for all running downloads.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty filenames are ignored, and a null map removes the entry. For example,
     * registerMap("a", m) makes findMap("a") return m until registerMap("a", null) is called.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Stores true in the private preferences file "AudioCacheService" under "notfound_" followed
     * by the name, so "x" is stored as notfound_x. apply() writes asynchronously, and null or
     * empty names are skipped.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();

                if (edit != null) {
                    edit.putBoolean("notfound_"+filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver unless the same file is already being saved. A repeated request while
     * that save runs is dropped, not queued. The intent carries only the filename, so the map is
     * first registered under that name for findMap.
     */
    private void startSaving(final String filename, final AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerMap(filename, map);
                    intent.putExtra("com.brirenex.lguvickyslmr.extra.FILENAME", filename);
                    // Set before the saver starts, so a second call for this file is ignored until
                    // the saver receiver clears the field on SAVED, CANCELLED or ERROR.
                    savingFilename = filename;

                    // Use foreground service
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, when registerMap has never been called, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap findMap(final String filename)
    {
        AudioCacheMap ret = null;

        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                ret = cacheMaps.get(filename);
            }
        }
        return ret;
    }

    /**
     * Saves the current map under currentFilename only when a status change or load is newer than
     * the last completed save. startSaving itself ignores an empty currentFilename.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Sent by download() in place of a download when the item is cached and its file still exists.
     * It uses the same FROM_URI and TO_PATH extras as DOWNLOADED, so listeners can treat both
     * alike.
     */
    private void broadcastAlreadyInCache(final String key, final String path)
    {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brirenex.lguvickyslmr.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brirenex.lguvickyslmr.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.brirenex.lguvickyslmr.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Example: a change at 5000 ms and a save completed at 4000 ms gives true. Once the saver
     * reports SAVED at 6000 ms the result is false until a later change. Equal times count as
     * unchanged.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so content text and progress from an earlier download stay until
     * overwritten. The channel id matches the channel onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so adding a key twice leaves one entry, and a single removal
     * clears it.
     */
    private void addPendingDownload(final String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final void saveCache(final String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * Like the other item setters below, this forwards to the current map and does nothing after
     * onDestroy has set cacheMap to null. Status changes then reach itemListener through the map.
     */
    public final void setItemSize(final String key, final int size)
    {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(final String key, final int size, final CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setSizeAndStatus(key, size, status);
    }

    public final void setItemStatus(final String key, final CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * Sent after a completed download. The downloader and updater receivers call it after they
     * update the pending set.
     */
    final void broadcastDownloaded(final String key, final String path)
    {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brirenex.lguvickyslmr.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brirenex.lguvickyslmr.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.brirenex.lguvickyslmr.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Makes the named file's map current. If no map is registered under the name, a fresh empty
     * map is created and registered, and a load of the file is requested. If one is registered, it
     * takes this service's listeners and, when merge is set and it is a different object, gets the
     * previous map's data merged in. currentFilename changes in both cases.
     */
    final void setCurrentFile(final String filename, final boolean merge)
    {
        AudioCacheMap map = findMap(filename);

        if (map == null) {
            // Brand new map.
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            cacheMap.statusListener = itemListener;
            registerMap(filename, cacheMap);
            // loadCache skips this call while loadingFilename already equals the filename. So when
            // the loader's LOADED reply calls setCurrentFile for the file it just loaded, no
            // second load starts.
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = itemListener;
            if (merge && cacheMap != null && map != cacheMap) {
                // Merge in the data of the previous map.
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * Returns true when the key is already pending, is cached with its file present, or a download
     * was started. Returns false for a null or empty key, a null map, or when DownloadPolicy
     * refuses. A pending key keeps its first request, so a repeat call with different autoplay
     * arguments changes nothing.
     */
    public final boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent intent)
    {
        if (isPending(key)) {
            return true;
        }

        // Only a download that is started raises activeDownloadCount and shows the shared
        // foreground notification; the receivers lower the count when a pending download
        // finishes, is cancelled or fails, and leave foreground when it reaches zero.
        if (cacheMap != null && key != null && key.length() > 0) {
            // With overwrite false, a cached entry whose file is still on disk goes straight to
            // READY with an ALREADY_IN_CACHE broadcast. If the file is gone, the code falls
            // through and downloads again to a path from newPath.
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                if (new File(path).exists()) {
                    cacheMap.setStatus(key, CacheStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (DownloadPolicy.isAllowed()) {
                Intent downloadIntent;

                // QUEUED goes through the map's status listener, itemListener once attached. That
                // stamps lastChangeTime and broadcasts STATUS_CHANGE before the downloader is
                // started.
                cacheMap.setStatus(key, CacheStatus.QUEUED);

                // mkdirs also creates missing parent folders and does nothing when the directory
                // already exists.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // The new path is stored in the map first, and the intent then reads it back from
                // the map, so the map and the request agree on the target.
                String path = cacheMap.newPath(key);
                cacheMap.setPath(key, path);
                downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.brirenex.lguvickyslmr.extra.FROM_URI", key);
                downloadIntent.putExtra("com.brirenex.lguvickyslmr.extra.TO_PATH", cacheMap.getPath(key));
                downloadIntent.putExtra("com.brirenex.lguvickyslmr.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.brirenex.lguvickyslmr.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads this same extra from the downloader's broadcasts
                // and compares it with currentFilename. That lets it tell replies for the current
                // map from replies for a map that was replaced since the request.
                downloadIntent.putExtra("com.brirenex.lguvickyslmr.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.brirenex.lguvickyslmr.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    downloadIntent.putExtra("com.brirenex.lguvickyslmr.extra.AUTOPLAY_INTENT", intent);
                }
                downloadIntent.putExtra("com.brirenex.lguvickyslmr.extra.OVERWRITE", false);

                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.brirenex.lguvickyslmr.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                // The shared builder's content text is cleared, so no file name from an earlier
                // download shows before progress arrives.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheDirectory()
    {
        String ret = "";

        if (cacheMap != null) {
            ret = cacheMap.getDirectory();
        }
        return ret;
    }

    /**
     * Starts AudioCacheLoader as a plain service. A repeat request for the file already loading is
     * dropped until a loader reply clears loadingFilename. Null or empty names are ignored.
     */
    final void loadCache(final String filename)
    {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                // Use normal service
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.brirenex.lguvickyslmr.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    // De-queue it.
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Called by the map's delete listener and by delete() once a file is removed.
     */
    final void broadcastDeleted(final String key, final String path)
    {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brirenex.lguvickyslmr.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brirenex.lguvickyslmr.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.brirenex.lguvickyslmr.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The listener is called after this service's own STATUS_CHANGE broadcast for each status
     * change; null stops the forwarding.
     */
    public final void setStatusListener(final StatusListener listener)
    {
        externalStatusListener = listener;
    }

    public final void setItemFlag(final String key, final boolean flag)
    {
        if (cacheMap != null)  {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no message
     * extra.
     */
    final void broadcastError()
    {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brirenex.lguvickyslmr.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brirenex.lguvickyslmr.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * At the call sites in this class the filename argument is an item key, sent as the FILE
     * extra.
     */
    final void broadcastErrorMessage(final String filename, final String error)
    {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brirenex.lguvickyslmr.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brirenex.lguvickyslmr.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.brirenex.lguvickyslmr.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPending(final String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Equivalent to download without overwrite, autoplay or PendingIntent.
     */
    public final boolean downloadSimple(final String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Returns true whenever DownloadPolicy allows it and the key is cached, even if the path is
     * empty or the deletion later fails; a failure shows only as a broadcast. If the file is
     * already gone, the flag is cleared and the status set to READY with no DELETED broadcast.
     */
    public final boolean delete(final String key)
    {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (DownloadPolicy.isAllowed() && cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    if (file.exists()) {
                        // FileDeleter receives the path through execute and reports back through
                        // this listener. On success the entry is reset the same way as for a
                        // missing file, and then DELETED is broadcast.
                        new FileDeleter(new FileDeleter.DeleteListener()
                        {
                            public void onDeleted(boolean deleted)
                            {
                                if (deleted) {
                                    cacheMap.setFlag(key, false);
                                    cacheMap.setStatus(key, CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setFlag(key, false);
                        cacheMap.setStatus(key, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map; otherwise it returns
     * whatever the map gives for the key.
     */
    public final CacheItem getItem(final String key)
    {
        CacheItem ret = null;

        if (cacheMap != null) {
            ret = cacheMap.getItem(key);
        } else {
            ret = CacheItem.empty();
        }
        return ret;
    }

    /**
     * This query and the ones after it answer false or "" once cacheMap is null, rather than
     * throwing.
     */
    public final boolean hasItem(final String key)
    {
        boolean ret = false;

        if (cacheMap != null) {
            ret = cacheMap.hasItem(key);
        }
        return ret;
    }

    public final boolean isItemCached(final String key)
    {
        boolean ret = false;

        if (cacheMap != null) {
            ret = cacheMap.isCached(key);
        }
        return ret;
    }

    public final String getItemPath(final String key)
    {
        String ret = "";

        if (cacheMap != null) {
            ret = cacheMap.getPath(key);
        }
        return ret;
    }

    public final String getItemFile(final String key)
    {
        String ret = "";

        if (cacheMap != null) {
            ret = cacheMap.getFile(key);
        }
        return ret;
    }

    /**
     * Sent only after a loaded map has been adopted, or merged into the current one.
     */
    final void broadcastLoaded(final String name)
    {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brirenex.lguvickyslmr.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brirenex.lguvickyslmr.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by saver and loader cancellations; both pass the cache filename.
     */
    final void broadcastCancelled(final String name)
    {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brirenex.lguvickyslmr.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brirenex.lguvickyslmr.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Acts only on replies for the file in savingFilename and ignores other names. Each of the
     * three replies clears savingFilename so the next save can start, then loads a waiting queued
     * file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brirenex.lguvickyslmr.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FILENAME");
                if (name != null && name.equals(savingFilename)) {
                    Intent broadcastIntent;

                    // Recording the save time makes hasChangedSinceSave false until the next
                    // change. The reply is then re-sent under this service's own SAVED action.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.brirenex.lguvickyslmr.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.brirenex.lguvickyslmr.extra.FILENAME", name);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.brirenex.lguvickyslmr.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FILENAME");
                if (name != null && name.equals(savingFilename)) {
                    broadcastCancelled(name);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.brirenex.lguvickyslmr.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FILENAME");
                if (name != null && name.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished under a file other than the current one. Only SAVED is passed on, as
     * DOWNLOADED. CANCELLED and ERROR only release the pending key and the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brirenex.lguvickyslmr.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String urlKey = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.KEY");

                if (urlKey != null && urlKey.length() > 0) {
                    String path = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.brirenex.lguvickyslmr.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent fires first. If it has been cancelled, send
                    // throws CanceledException, which is swallowed so the bookkeeping below still
                    // runs.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brirenex.lguvickyslmr.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key leaves the set and lowers the count. A key that is not pending
                    // here, for example one already cleared by FileDownloaderReceiver, still gets
                    // its DOWNLOADED broadcast but does not change the count.
                    if (isPending(urlKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(urlKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(urlKey, path);

                        // Example: with 2 downloads running, the count goes from 2 to 1 and the
                        // service stays in the foreground. The next finish takes it to 0, which
                        // triggers saveIfChanged and stopForeground(true), removing the
                        // notification. The clamp keeps extra decrements from going below zero.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(urlKey, path);
                    }

                }
            } else if ("com.brirenex.lguvickyslmr.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String urlKey = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.KEY");

                if (urlKey != null && urlKey.length() > 0) {
                    if (isPending(urlKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(urlKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brirenex.lguvickyslmr.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String urlKey = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.KEY");

                if (urlKey != null && urlKey.length() > 0) {
                    if (isPending(urlKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(urlKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A reply is applied to the current map when it names
     * currentFilename or when the map already has the key; other replies only reach the hand-off
     * to AudioCacheUpdater on DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            String name = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile;

            // A missing filename extra gives null, which never matches.
            isCurrentFile = name != null && name.equals(currentFilename);

            if ("com.brirenex.lguvickyslmr.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Records DOWNLOADING, adds the key to the pending set so later replies for it
                    // do the bookkeeping, and relays the event as this service's DOWNLOADING
                    // broadcast. The download count is not raised here.
                    if (isCurrentFile || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
                        addPendingDownload(key);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brirenex.lguvickyslmr.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.brirenex.lguvickyslmr.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.brirenex.lguvickyslmr.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.brirenex.lguvickyslmr.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.TO_PATH");

                        // The flag and DOWNLOADED status are set before autoplay fires and before
                        // the DOWNLOADED broadcast.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.brirenex.lguvickyslmr.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brirenex.lguvickyslmr.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed below, because isPending would then
                        // return false and the count would never drop. A reply that names the
                        // current file counts even if its key was never added.
                        boolean fromPending = isCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        if (fromPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a reply naming another file, AudioCacheUpdater is started to record the
                    // download in that file's cache. If the current map also has the key, both
                    // this branch and the update above run.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.TO_PATH");

                        // Nothing is started unless name, key and path are all non-empty. All of
                        // the reply's extras are copied, then the name, key and path are set again
                        // as AUDIO_CACHE_FILENAME, KEY and PATH.
                        if (name != null && !name.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            // Update a cache map.
                            // Use foreground service
                            Intent i = new Intent("com.brirenex.lguvickyslmr.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.brirenex.lguvickyslmr.extra.AUDIO_CACHE_FILENAME", name);
                            i.putExtra("com.brirenex.lguvickyslmr.extra.KEY", key);
                            i.putExtra("com.brirenex.lguvickyslmr.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.brirenex.lguvickyslmr.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(key)) {
                        long count = intent.getLongExtra("com.brirenex.lguvickyslmr.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.brirenex.lguvickyslmr.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.TO_PATH");
                        // Only the file name is shown: "/data/cache/audio/track.mp3" gives
                        // "track.mp3". "a\b.mp3" has no slash, falls back to the backslash and
                        // gives "b.mp3". A path with neither keeps the whole string, and a null
                        // path gives "".
                        String text = path != null ? path : "";

                        // Only show the filename as part of the progress text.
                        int index;
                        if (path != null) {
                            if ((index = path.lastIndexOf('/')) < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                text = path.substring(index + 1);
                            }
                        }
                        // The long byte counts are cast to int for setProgress, so values above
                        // 2147483647 wrap. Notifying with the foreground id updates the shown
                        // notification in place.
                        Notification notification = getNotificationBuilder().setContentText(text).setProgress((int) total, (int) count, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.brirenex.lguvickyslmr.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(key)) {
                        // A cancelled download gets the CANCELLED status, which itemListener
                        // broadcasts. No separate cancelled broadcast is sent for the key.
                        cacheMap.setStatus(key, CacheStatus.CANCELLED);

                        if (isCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.brirenex.lguvickyslmr.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(key)) {
                        String errorMessage;

                        // A non-empty message from the downloader is passed on with the key;
                        // otherwise the generic error without a message is sent.
                        cacheMap.setStatus(key, CacheStatus.ERROR);
                        errorMessage = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Without MERGE_AND_DELETE, a loaded map becomes current
     * only if its name is still current. With the flag, the loaded file's map absorbs the current
     * map, takes its place under currentFilename, and the file and its registry entry are removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.brirenex.lguvickyslmr.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FILENAME");

                if (name != null && name.length() > 0) {
                    if (!intent.getBooleanExtra("com.brirenex.lguvickyslmr.extra.MERGE_AND_DELETE", false)) {
                        // A LOADED reply for a file that is no longer current is ignored, and
                        // loadingFilename is left as it was.
                        if (name.equals(currentFilename)) {
                            setCurrentFile(name, true);
                            if (name.equals(queuedFilename)) {
                                // De-queue it.
                                queuedFilename = "";
                            }
                            // Stamping lastChangeTime marks the adopted map as changed, so the
                            // next saveIfChanged writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                            loadingFilename = "";
                        }
                    } else {
                        boolean fetchNew;

                        // fetchNew is always true here because name was checked above. It becomes
                        // false only after a registered map for another file has been merged and
                        // adopted, and only then is LOADED broadcast.
                        fetchNew = name != null && name.length() > 0;
                        if (fetchNew) {
                            // Merge the loaded map into the current one.
                            if (name != null && name.length() > 0 && !name.equals(currentFilename)) {
                                AudioCacheMap map = findMap(name);

                                if (map != null) {
                                    if (map != null) {
                                        map.deleteListener = deleteListener;
                                        map.statusListener = itemListener;
                                        // The current map's data goes into the loaded map, which
                                        // then replaces cacheMap under currentFilename. Example:
                                        // with current "main" and loaded "old", the merged map
                                        // ends up registered as "main".
                                        if (map != cacheMap && cacheMap != null) {
                                            map.mergeFrom(cacheMap);
                                        }
                                        cacheMap = map;
                                        registerMap(currentFilename, cacheMap);
                                    }
                                    // getFileStreamPath resolves the name in the app's private
                                    // files directory. That file is deleted asynchronously with an
                                    // empty listener, the name is marked not found in preferences,
                                    // and its registry entry is dropped.
                                    File file = getFileStreamPath(name);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // Remove it permanently.
                                        new FileDeleter(new FileDeleter.DeleteListener() {
                                            public void onDeleted(boolean deleted) {
                                            }
                                        }).execute(path);
                                    }
                                    markNotFound(AudioCacheService.this, name);
                                    if (name != null && name.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(name);
                                        }
                                    }
                                    fetchNew = false;
                                }
                            }
                        }
                        // If no map was registered for the name, or the name is the current file,
                        // nothing is merged and no LOADED broadcast is sent.
                        if (!fetchNew) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    }
                }
            } else if ("com.brirenex.lguvickyslmr.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FILENAME");

                if (name != null && name.equals(loadingFilename)) {
                    broadcastCancelled(name);
                    loadingFilename = "";
                }
            } else if ("com.brirenex.lguvickyslmr.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FILENAME");
                // With the merge flag, a missing file is only recorded as not found. Otherwise it
                // counts as an error only when it is the file being loaded.
                if (intent.getBooleanExtra("com.brirenex.lguvickyslmr.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, name);
                } else if (name != null && name.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.brirenex.lguvickyslmr.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FILENAME");

                // Loader errors during a merge are ignored; other errors count only for the file
                // being loaded.
                if (!intent.getBooleanExtra("com.brirenex.lguvickyslmr.extra.MERGE_AND_DELETE", false)) {
                    if (name != null && name.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each status change stamps lastChangeTime, so saveIfChanged will save. It then broadcasts
     * STATUS_CHANGE with the enum name and the key in FILE, the same name form that SET_ITEM turns
     * back with CacheStatus.valueOf, and finally forwards the change to the external listener.
     */
    private StatusListener itemListener = new StatusListener() {
        public final void onStatusChanged(final String key, final CacheStatus status)
        {
            Intent intent;

            lastChangeTime = System.currentTimeMillis();
            intent = new Intent();
            intent.setAction("com.brirenex.lguvickyslmr.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brirenex.lguvickyslmr.extra.STATUS", status.name());
            intent.putExtra("com.brirenex.lguvickyslmr.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each bind returns a new ServiceBinder built around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later the notifications need a channel. "audio_cache" is created with
        // low importance, hidden on the lock screen, and with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
        // The map from construction is kept unless it is null or the shared EMPTY_MAP. It then
        // gets the status listener, and its directory is set to an "audio" folder in the app cache
        // directory, which download() creates when needed.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        }
        // Override.
        cacheMap.statusListener = itemListener;
        cacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();

        // Add receiver.
        IntentFilter filter;

        // Add new broadcast receiver.
        if (downloaderReceiver == null) {
            // FileDownloader
            filter = new IntentFilter("com.brirenex.lguvickyslmr.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brirenex.lguvickyslmr.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brirenex.lguvickyslmr.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brirenex.lguvickyslmr.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brirenex.lguvickyslmr.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Each receiver is registered once, guarded by its field being null, and unregistered
            // in onDestroy. LocalBroadcastManager delivers only broadcasts sent within this app's
            // process.
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // AudioCacheSaver
            filter = new IntentFilter("com.brirenex.lguvickyslmr.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brirenex.lguvickyslmr.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brirenex.lguvickyslmr.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the in-progress name at registration means no stale value can block the
                // first save; the loader block below does the same for loads.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // AudioCacheLoader
            filter = new IntentFilter("com.brirenex.lguvickyslmr.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brirenex.lguvickyslmr.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brirenex.lguvickyslmr.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brirenex.lguvickyslmr.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // AudioCacheUpdater
            filter = new IntentFilter("com.brirenex.lguvickyslmr.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brirenex.lguvickyslmr.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brirenex.lguvickyslmr.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first so no late reply touches the map while it is released. A last
     * save is then started if needed, which still reads cacheMap. The map's listeners are detached
     * because the map can stay in the static registry after this instance is gone. With cacheMap
     * null, the item setters do nothing.
     */
    @Override
    public void onDestroy()
    {
        // Remove broadcast receiver.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action and ignores unknown actions. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless start intents are still
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle intent
        String action = intent.getAction();
        if (action.equals("com.brirenex.lguvickyslmr.AudioCache.action.START")){
            // Nothing to do.
        } else if (action.equals("com.brirenex.lguvickyslmr.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename, and startSaving ignores
            // the request if both are empty. With ONLY_IF_CHANGED, the save runs only when
            // hasChangedSinceSave is true.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.brirenex.lguvickyslmr.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.brirenex.lguvickyslmr.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FILENAME");
            // Same fallback to currentFilename as for saving; with both empty, loadCache ignores
            // the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // The loader's LOADED reply makes the map current only for the current filename.
            currentFilename = filename;
            loadCache(filename);
        } else if (action.equals("com.brirenex.lguvickyslmr.AudioCache.action.SET_ITEM")) {
            String key = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FROM_URI");
            String status = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.STATUS");
            if (key != null && status != null) {
                // CacheStatus.valueOf throws IllegalArgumentException for a string that names no
                // constant.
                setItemStatus(key, CacheStatus.valueOf(status));
            }
        } else if (action.equals("com.brirenex.lguvickyslmr.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brirenex.lguvickyslmr.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brirenex.lguvickyslmr.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brirenex.lguvickyslmr.extra.AUTOPLAY_INTENT");
            // If the PendingIntent extra is absent, download() adds no autoplay intent to the
            // downloader request.
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.brirenex.lguvickyslmr.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.brirenex.lguvickyslmr.extra.FROM_URI");
            // The result of delete is not used; outcomes arrive only as broadcasts.
            delete(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
