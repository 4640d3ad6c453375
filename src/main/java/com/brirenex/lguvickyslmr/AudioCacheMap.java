/*
 * Keeps cache items in a LinkedHashMap whose access order makes the first entry the least recently
 * used. Every setter creates the item on demand and changes it under the map's lock, then trims
 * outside the lock, so file deletions and listener calls never run while the lock is held. Only
 * status changes go on to the status listener. newPath picks file names for new downloads, and
 * save and load turn the whole map and its directory into JSON in a private app file and back.
 */
package com.brirenex.lguvickyslmr;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache map, key (URL) to CacheItem, in least recently used order. It holds at most its
 * capacity of items: adding past it drops the least recently used item and deletes its file.
 * Shared with the worker threads of the saver, loader and updater, so every method locks the map.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Capacity 0 makes trim drop every item as soon as it is added, so this map stays empty; an
     * item given a path has its file deleted with no listener to report to.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * The third argument true orders entries by access. A get, used by item, isCached, getItem and
     * getPath, moves an entry to the end, so the iterator's first entry is the eldest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Each listener is read once into a local before it is called, so a null set from another
     * thread between the check and the call does no harm.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * The folder the files of this map are downloaded into.
     */
    public volatile String directory = "";

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Called holding the lock: the item of key, added when missing.
     */
    private CacheItem item(final String key)
    {
        // This is a get, so an existing item also becomes the most recently used; a new item
        // starts with an empty path, size 0, READY and the flag clear.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the least recently used items past the capacity, deletes their files and reports it.
     */
    private void trim()
    {
        // Removes one item per pass under the lock and handles its file after releasing it.
        // Example: capacity 2 and items a, b, c with a least recently used removes a, then the
        // next pass sees size 2 and returns.
        while (true) {
            CacheItem eldest;
            synchronized (this) {
                if (items.size() <= capacity) {
                    return;
                }
                Iterator<CacheItem> iterator = items.values().iterator();
                eldest = iterator.next();
                iterator.remove();
            }
            // An empty path means no file was ever assigned, so such an item is dropped silently,
            // with no delete and no report.
            if (eldest.path.length() > 0) {
                File file = new File(eldest.path);
                // A file that is already gone counts as deleted, so deleted is false only when the
                // file still exists after the attempt.
                boolean deleted = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(eldest.key, eldest.path, deleted);
                }
            }
        }
    }

    private void changed(final String key, final CacheItem.CacheStatus status)
    {
        // Trim runs first, so the map is back within capacity by the time the listener hears of
        // the change; the changed item is the most recent and is dropped only at capacity 0.
        trim();
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setStatus(final String key, final CacheItem.CacheStatus status)
    {
        synchronized (this) {
            item(key).status = status;
        }
        changed(key, status);
    }

    public void setSize(final String key, final int size)
    {
        synchronized (this) {
            item(key).size = size;
        }
        // Size, flag and path changes trim like setStatus but tell no status listener.
        trim();
    }

    public void setSizeAndStatus(final String key, final int size, final CacheItem.CacheStatus status)
    {
        synchronized (this) {
            CacheItem item = item(key);
            item.size = size;
            item.status = status;
        }
        changed(key, status);
    }

    public void setFlag(final String key, final boolean flag)
    {
        synchronized (this) {
            item(key).flag = flag;
        }
        trim();
    }

    public void setPath(final String key, final String path)
    {
        synchronized (this) {
            item(key).path = path;
        }
        trim();
    }

    /**
     * False both for an unknown key and for a known item whose flag is clear.
     */
    public synchronized boolean isCached(final String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    /**
     * Unlike the other lookups, containsKey does not move the item in the access order.
     */
    public synchronized boolean hasItem(final String key)
    {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(final String key)
    {
        return items.get(key);
    }

    public synchronized String getPath(final String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * The name of the item's file within the directory.
     */
    public String getFile(final String key)
    {
        String path = getPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public String getDirectory()
    {
        return directory;
    }

    /**
     * A path in the directory that no file and no item has yet, keeping the extension of the
     * URL's last segment: a1.mp3, a2.mp3, and so on.
     */
    public synchronized String newPath(final String key)
    {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        // Paths already held by items are collected, so downloads whose files don't exist yet
        // still get different names.
        List<String> used = new ArrayList<>();
        for (CacheItem item : items.values()) {
            used.add(item.path);
        }
        // Counts up from 1 until a name is free both on disk and among item paths, compared in
        // File.getPath form. If a1.mp3 exists and an item holds a2.mp3, the result ends in a3.mp3.
        for (int i = 1; ; i++) {
            File file = new File(directory, "a" + i + extension);
            if (!file.exists() && !used.contains(file.getPath())) {
                return file.getPath();
            }
        }
    }

    /**
     * Adds the other map's items; for a key in both, the other map's item wins.
     */
    public void mergeFrom(final AudioCacheMap other)
    {
        List<CacheItem> others;
        // The other map's items are copied out under its lock, which is released before this map's
        // lock is taken, so the two locks are never held together.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                // put replaces an entry with the same key and moves it to the end. The same
                // CacheItem objects end up in both maps, so a later change through one shows in
                // the other.
                items.put(item.key, item);
            }
        }
        trim();
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    public void save(final Context context, final String filename) throws IOException
    {
        try {
            JSONArray array = new JSONArray();
            // Only building the JSON holds the lock; the file write below runs after it is
            // released.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject().put("key", item.key).put("path", item.path).put("size", item.size)
                            .put("status", item.status.name()).put("flag", item.flag));
                }
            }
            // The file holds one object with the directory and an items array in least recently
            // used order, and load reads them back in that order, so the access order survives.
            writeFile(context, filename, new JSONObject().put("directory", directory).put("items", array).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the app's private file of that name into a new map; FileNotFoundException when there
     * is no such file, IOException when it can't be read.
     */
    public static AudioCacheMap load(final Context context, final String filename, final int capacity) throws IOException
    {
        String text = readFile(context, filename);
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONObject json = new JSONObject(text);
            JSONArray array = json.getJSONArray("items");
            map.directory = json.getString("directory");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // item is called without the lock because the new map is not yet reachable from
                // any other thread.
                CacheItem item = map.item(object.getString("key"));
                item.path = object.getString("path");
                item.size = object.getInt("size");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // reported as an IOException like bad JSON.
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.flag = object.getBoolean("flag");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        // A file with more items than the capacity is cut down here, eldest first; the new map has
        // no delete listener, so those files are deleted without a report.
        map.trim();
        return map;
    }

    /**
     * The text of the app's private file of that name; FileNotFoundException when there is none.
     */
    static String readFile(final Context context, final String filename) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, count);
            }
        }
        // Decoding once at the end keeps a multibyte UTF-8 character that spans two reads intact.
        return bytes.toString("UTF-8");
    }

    static void writeFile(final Context context, final String filename, final String text) throws IOException
    {
        // MODE_PRIVATE without append replaces any earlier content of the file.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
