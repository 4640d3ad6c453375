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
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brirenex.lguvickyslmr.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * Downloads from a small HTTP server on this machine, at a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    /**
     * The fixed body sent for every request, against which the cached file is compared byte for
     * byte.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
    private HttpServer server;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path's suffix chooses the content type: "page.html" is sent as HTML,
            // "song.mp3" as audio.
            exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length equals the body length, so the response ends exactly after the
            // nine bytes.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        service = startCacheService();
        api = bind(service);
    }

    @After
    public void tearDown()
    {
        // stop(0) closes the server at once, without a grace period for open exchanges.
        server.stop(0);
        Hosts.destroyCacheServices();
    }

    private String url(final String name)
    {
        // The URL uses the port the server actually bound, which is known only after create.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static Intent download(final String key)
    {
        return new Intent(CACHE_ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", key);
    }

    @Test
    public void downloadCommandFetchesTheFileIntoTheCache() throws Exception
    {
        String key = url("song.mp3");
        List<Intent> broadcasts = record(CACHE_BROADCAST + "DOWNLOADING", CACHE_BROADCAST + "DOWNLOADED");

        command(service, download(key));
        // runStarted runs the downloader the command started, so the file and both broadcasts
        // exist when it returns.
        runStarted();

        String path = api.getItemPath(key);
        // The stored file keeps the URL's .mp3 suffix.
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(api.isItemCached(key));
        assertEquals(CacheStatus.DOWNLOADED, api.getItem(key).status);
        assertNotNull(find(broadcasts, CACHE_BROADCAST + "DOWNLOADING"));
        Intent downloaded = find(broadcasts, CACHE_BROADCAST + "DOWNLOADED");
        assertEquals(key, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void htmlResponseEndsInError() throws Exception
    {
        String key = url("page.html");
        List<Intent> broadcasts = record(CACHE_BROADCAST + "ERROR");

        command(service, download(key));
        runStarted();

        // The item is marked ERROR, and no file is left at the path the map gave it.
        assertEquals(CacheStatus.ERROR, api.getItem(key).status);
        assertFalse(api.isItemCached(key));
        assertNotNull(find(broadcasts, CACHE_BROADCAST + "ERROR"));
        assertFalse(new File(api.getItemPath(key)).exists());
    }

    @Test
    public void downloadOfAnotherCacheFileIsSavedInThatFile() throws Exception
    {
        String key = url("song.mp3");
        // Saving and then loading "first" makes it the current cache file before the download is
        // queued.
        command(service, new Intent(CACHE_ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "first"));
        runStarted();
        command(service, new Intent(CACHE_ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "first"));
        runStarted();
        command(service, download(key));
        // The downloader's intent is taken from the started list but not run, so the download
        // stays pending.
        Intent downloader = shadowOf(app()).getNextStartedService();
        // The current file changes while the download runs.
        command(service, new Intent(CACHE_ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "second"));
        runStarted();
        command(service, new Intent(CACHE_ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "second"));
        runStarted();
        // The download runs only after "second" became current, and recording starts after that
        // call but before runStarted, so the DOWNLOADED broadcast checked below comes from what
        // runStarted runs.
        run(downloader);
        List<Intent> broadcasts = record(CACHE_BROADCAST + "DOWNLOADED");

        runStarted();

        // Reading "first" from app files with capacity 10 shows the result was saved to the file
        // that was current when the download was queued.
        AudioCacheMap saved = AudioCacheMap.load(app(), "first", 10);
        assertTrue(saved.isCached(key));
        assertEquals(CacheStatus.DOWNLOADED, saved.getItem(key).status);
        assertEquals(key, find(broadcasts, CACHE_BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
