/*
 * Runs the audio cache service under Robolectric and checks what it does through three channels:
 * the API returned by binding, command intents and recorded broadcasts. Each test starts and binds
 * a fresh service in setUp, and tearDown destroys the cache services started through the Hosts
 * helpers. The cache helper writes a one-byte file for a key and marks it cached, giving tests an
 * item that already sits in the cache. Work the service posts is drained with idle, or waited for
 * with waitFor when it finishes later, before anything is asserted.
 */
package com.brirenex.lguvickyslmr;

import static com.brirenex.lguvickyslmr.Hosts.CACHE_ACTION;
import static com.brirenex.lguvickyslmr.Hosts.CACHE_BROADCAST;
import static com.brirenex.lguvickyslmr.Hosts.EXTRA;
import static com.brirenex.lguvickyslmr.Hosts.app;
import static com.brirenex.lguvickyslmr.Hosts.bind;
import static com.brirenex.lguvickyslmr.Hosts.command;
import static com.brirenex.lguvickyslmr.Hosts.find;
import static com.brirenex.lguvickyslmr.Hosts.idle;
import static com.brirenex.lguvickyslmr.Hosts.record;
import static com.brirenex.lguvickyslmr.Hosts.startCacheService;
import static com.brirenex.lguvickyslmr.Hosts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brirenex.lguvickyslmr.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * The key is a local URL, but none of these tests fetches it; it only names an entry.
     */
    private static final String KEY = "http://127.0.0.1/song.mp3";
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    public void setUp()
    {
        service = startCacheService();
        api = bind(service);
    }

    /**
     * A file in the cache directory, recorded as the key's cached file.
     */
    private File cache(final String key) throws IOException
    {
        // The map picks where the key's file goes, and parent directories are created first
        // because writing the byte would fail without them.
        File file = new File(service.cacheMap.newPath(key));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        // Both the path in the map and the cached flag through the API are set, the state the
        // tests below treat as an item already in the cache.
        service.cacheMap.setPath(key, file.getPath());
        api.setItemFlag(key, true);
        return file;
    }

    @After
    public void tearDown()
    {
        Hosts.destroyCacheServices();
    }

    @Test
    public void cachedKeyIsAlreadyInCache() throws IOException
    {
        File file = cache(KEY);
        // Recording starts before the call so that the broadcast sent while handling
        // downloadSimple is caught.
        List<Intent> broadcasts = record(CACHE_BROADCAST + "ALREADY_IN_CACHE");

        assertTrue(api.downloadSimple(KEY));
        // idle runs the posted work, so the status and the broadcast are in place before the
        // asserts.
        idle();

        assertEquals(CacheStatus.READY, api.getItem(KEY).status);
        assertEquals(file.getPath(), find(broadcasts, CACHE_BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // With the file already present, no downloader service is started and no foreground
        // notification is shown.
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteCommandRemovesTheFile() throws Exception
    {
        final File file = cache(KEY);
        final List<Intent> broadcasts = record(CACHE_BROADCAST + "DELETED");

        // The delete is not finished when command returns, so the test waits for the DELETED
        // broadcast before checking the file and the flag.
        command(service, new Intent(CACHE_ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", KEY));

        waitFor(() -> !broadcasts.isEmpty());
        assertFalse(file.exists());
        assertFalse(api.isItemCached(KEY));
        assertEquals(KEY, broadcasts.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void itemsAreSetAndReadThroughTheBoundApiAndByIntent()
    {
        final List<String> heard = new ArrayList<>();
        // The listener keeps each call as "key status" text, so the order of calls can be checked
        // by index.
        api.setStatusListener((key, status) -> heard.add(key + " " + status));
        List<Intent> broadcasts = record(CACHE_BROADCAST + "STATUS_CHANGE");

        // One call sets both size and status, which reaches the listener and also sends a
        // STATUS_CHANGE broadcast carrying the status name and the key under FILE.
        api.setItemSizeAndStatus(KEY, 42, CacheStatus.DOWNLOADING);
        idle();

        assertTrue(api.hasItem(KEY));
        assertEquals(42, api.getItem(KEY).size);
        assertEquals(CacheStatus.DOWNLOADING, api.getItem(KEY).status);
        assertEquals(KEY + " DOWNLOADING", heard.get(0));
        assertEquals("DOWNLOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(KEY, broadcasts.get(0).getStringExtra(EXTRA + "FILE"));

        // SET_ITEM carries the status as the enum's name text, and its effect is asserted right
        // after command, with no idle or wait.
        command(service, new Intent(CACHE_ACTION + "SET_ITEM").putExtra(EXTRA + "FROM_URI", KEY).putExtra(EXTRA + "STATUS", "ERROR"));

        assertEquals(CacheStatus.ERROR, api.getItem(KEY).status);
        assertEquals(KEY + " ERROR", heard.get(1));
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedItemIsDropped() throws IOException
    {
        File file = cache(KEY);
        List<Intent> broadcasts = record(CACHE_BROADCAST + "DELETED");

        // KEY was flagged first, so flagging as many new keys as the default capacity puts one
        // entry too many: with a capacity of 10, KEY plus key0 to key9 make 11, and KEY, the least
        // recently used, is dropped.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            api.setItemFlag("key" + i, true);
        }
        idle();

        // Dropping an entry removes it from the map, deletes its file and broadcasts DELETED,
        // while key0, the oldest of the new keys, stays.
        assertFalse(api.hasItem(KEY));
        assertFalse(file.exists());
        assertEquals(KEY, find(broadcasts, CACHE_BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(api.hasItem("key0"));
    }

    @Test
    public void emptyKeysAndUncachedKeysAreRefused()
    {
        // An empty key is refused at once, before any foreground work begins.
        assertFalse(api.downloadSimple(""));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // A READY status without the cached flag does not make the key cached, so delete refuses
        // it.
        api.setItemStatus(KEY, CacheStatus.READY);
        assertFalse(api.delete(KEY));
    }
}
