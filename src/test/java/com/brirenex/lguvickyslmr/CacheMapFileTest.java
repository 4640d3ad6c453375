/*
 * Checks that the cache map survives a save to app files followed by a load, and that the loader
 * can merge an old map file into the live map and then delete that file. Saving and loading are
 * sent as command intents, and runStarted runs the work those commands start. Results are read
 * from SAVED, LOADED and ERROR broadcasts and from a second service bound afresh, so each value
 * read after the load comes from the file and not from the first service's memory.
 */
package com.brirenex.lguvickyslmr;

import static com.brirenex.lguvickyslmr.Hosts.CACHE_ACTION;
import static com.brirenex.lguvickyslmr.Hosts.CACHE_BROADCAST;
import static com.brirenex.lguvickyslmr.Hosts.EXTRA;
import static com.brirenex.lguvickyslmr.Hosts.app;
import static com.brirenex.lguvickyslmr.Hosts.bind;
import static com.brirenex.lguvickyslmr.Hosts.command;
import static com.brirenex.lguvickyslmr.Hosts.find;
import static com.brirenex.lguvickyslmr.Hosts.record;
import static com.brirenex.lguvickyslmr.Hosts.run;
import static com.brirenex.lguvickyslmr.Hosts.runStarted;
import static com.brirenex.lguvickyslmr.Hosts.startCacheService;
import static com.brirenex.lguvickyslmr.Hosts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brirenex.lguvickyslmr.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheMapFileTest
{
    private static final String KEY = "http://127.0.0.1/song.mp3";

    @After
    public void tearDown()
    {
        Hosts.destroyCacheServices();
    }

    @Test
    public void savedMapLoadsBackWithItsItems() throws Exception
    {
        AudioCacheService service = startCacheService();
        AudioCacheApi api = bind(service);
        // The item gets a path, size 7, DOWNLOADED status and the cached flag, so that every field
        // can be compared after the reload.
        service.cacheMap.setPath(KEY, service.cacheMap.newPath(KEY));
        api.setItemSizeAndStatus(KEY, 7, CacheStatus.DOWNLOADED);
        api.setItemFlag(KEY, true);
        // One recorder catches all three broadcast kinds across both services, and find picks out
        // each kind.
        List<Intent> broadcasts = record(CACHE_BROADCAST + "SAVED", CACHE_BROADCAST + "LOADED", CACHE_BROADCAST + "ERROR");

        command(service, new Intent(CACHE_ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "map"));
        // runStarted runs the work the save command started, so the file exists once it returns.
        runStarted();

        assertEquals("map", find(broadcasts, CACHE_BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app().getFileStreamPath("map").exists());

        // With null registered under "map", the fresh service has only the saved file to load
        // from.
        AudioCacheService.registerMap("map", null);
        AudioCacheService fresh = startCacheService();
        AudioCacheApi freshApi = bind(fresh);
        command(fresh, new Intent(CACHE_ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "map"));
        runStarted();

        assertEquals("map", find(broadcasts, CACHE_BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(freshApi.isItemCached(KEY));
        assertEquals(7, freshApi.getItem(KEY).size);
        assertEquals(CacheStatus.DOWNLOADED, freshApi.getItem(KEY).status);
        // Path and cache directory are the same for both services, so paths stored in the map
        // still point at the right files after a load.
        assertEquals(api.getItemPath(KEY), freshApi.getItemPath(KEY));
        assertEquals(api.getCacheDirectory(), freshApi.getCacheDirectory());
        assertNull(find(broadcasts, CACHE_BROADCAST + "ERROR"));

        // Loading a name that has no file ends in an ERROR broadcast.
        command(fresh, new Intent(CACHE_ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        runStarted();

        assertNotNull(find(broadcasts, CACHE_BROADCAST + "ERROR"));
    }

    @Test
    public void mergeAndDeleteMergesAnOldFileIntoTheCurrentMap() throws Exception
    {
        // A map with capacity 10, built outside any service, is written straight into app files
        // under "old".
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("old", CacheStatus.DOWNLOADED);
        old.save(app(), "old");
        AudioCacheService service = startCacheService();
        AudioCacheApi api = bind(service);
        // The live map already holds a QUEUED key, which the merge has to keep.
        api.setItemStatus(KEY, CacheStatus.QUEUED);
        final File file = app().getFileStreamPath("old");
        List<Intent> broadcasts = record(CACHE_BROADCAST + "LOADED");

        // The loader runs directly with MERGE_AND_DELETE set, so entries from "old" are added to
        // the current map instead of replacing it.
        run(new Intent(app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals(CacheStatus.DOWNLOADED, api.getItem("old").status);
        assertEquals(CacheStatus.QUEUED, api.getItem(KEY).status);
        assertNotNull(find(broadcasts, CACHE_BROADCAST + "LOADED"));
        // After the merge no map is registered under "old"; the file's removal is waited for
        // because it may end after run returns.
        assertNull(AudioCacheService.findMap("old"));
        waitFor(() -> !file.exists());
    }
}
