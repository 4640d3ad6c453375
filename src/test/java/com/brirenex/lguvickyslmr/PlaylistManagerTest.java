/*
 * Tests PlaylistManager by calling onHandleIntent directly on a created instance. After each call
 * the main looper is idled, so the recorded broadcasts and the status stored by readStatus can
 * both be checked. Before each test the static current playlist is reset to a single-track
 * playlist "p1", because that state is shared across tests. The tests cover save, load, expand and
 * cancel, and they rely on the file "list" saved earlier in the same test.
 */
package com.brirenex.lguvickyslmr;

import static com.brirenex.lguvickyslmr.Hosts.app;
import static com.brirenex.lguvickyslmr.Hosts.find;
import static com.brirenex.lguvickyslmr.Hosts.idle;
import static com.brirenex.lguvickyslmr.Hosts.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String NAME = "com.brirenex.lguvickyslmr.Audioplayer_1593087694_3bd8e4965b.PlaylistManager";
    /**
     * Action and broadcast names hang off NAME, while extra keys use a separate prefix.
     */
    private static final String ACTION = NAME + ".action.";
    private static final String BROADCAST = NAME + ".broadcast.";
    private static final String EXTRA = "com.brirenex.lguvickyslmr.PlaylistManager.extra.";
    private PlaylistManager manager;
    private List<Intent> broadcasts;

    @Before
    public void setUp()
    {
        manager = Robolectric.buildIntentService(PlaylistManager.class).create().get();
        broadcasts = record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "ERROR", BROADCAST + "PLAYLIST_SAVED");
        // Each list is a mutable copy, so an expansion can append to it.
        PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Mine", list("a.mp3"), list("A"), list("First"), list("music")));
    }

    private static List<String> list(final String item)
    {
        // Arrays.asList is fixed-size, and callers such as the expand test call addAll on the
        // result, so it is copied into an ArrayList.
        return new ArrayList<>(Arrays.asList(item));
    }

    private void handle(final Intent intent)
    {
        manager.onHandleIntent(intent);
        idle();
    }

    private void handle(final String action, final String filename)
    {
        handle(new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename));
    }

    private PlaylistStatus status()
    {
        return PlaylistManager.readStatus(app());
    }

    @Test
    public void savedPlaylistLoadsFresh()
    {
        handle("SAVE", "list");
        PlaylistManager.setCurrentPlaylist(null);

        handle(PlaylistManager.createLoadIntent(app(), "list"));

        assertEquals("p1", find(broadcasts, BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(list("a.mp3"), loaded.files);
        assertEquals("Mine", loaded.name);
        // assertSame shows that loading hands the very same playlist id object to AudioService.
        assertSame(loaded.id, AudioService.getPlaylist().id);
    }

    @Test
    public void playlistsNotLoadedSayWhy() throws InterruptedException
    {
        handle("SAVE", "list");
        // Sleeping 10 ms makes the saved file older than the 1 ms maximum age given next, so the
        // load reports STALE rather than FRESH.
        Thread.sleep(10);
        handle(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("STALE", find(broadcasts, BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // The load outcome is stored for each kind of failure: STALE, NOT_FOUND for an unsaved
        // name, and ERROR_LOADING with an ERROR broadcast for a blank name.
        handle("LOAD", "missing");
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        handle("LOAD", "");
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertNotNull(find(broadcasts, BROADCAST + "ERROR"));
    }

    @Test
    public void expandAppendsTheArraysAndSaves()
    {
        Playlist before = PlaylistManager.getCurrentPlaylist();
        // One platform string array stands in for all four resource ids, so files, titles,
        // descriptions and track types grow by the same entries.
        int types = android.R.array.phoneTypes;
        String[] added = app().getResources().getStringArray(types);

        handle(new Intent(ACTION + "EXPAND").putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", types).putExtra(EXTRA + "TITLES_RES_ID", types)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", types).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types));

        assertEquals("p1", find(broadcasts, BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        // The playlist held before expansion keeps its single file, so expanding produced a new
        // playlist rather than appending to the old one.
        assertEquals(list("a.mp3"), before.files);
        List<String> expected = list("First");
        expected.addAll(Arrays.asList(added));
        // Expected descriptions are the original "First" followed by every entry of the array.
        assertEquals(expected, AudioService.getPlaylist().descriptions);

        // Reloading the saved file shows that SAVE_AFTER_EXPANDING wrote the expanded lists to
        // disk.
        handle(PlaylistManager.createLoadIntent(app(), "list"));

        assertEquals(expected, PlaylistManager.getCurrentPlaylist().descriptions);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFails()
    {
        handle("SAVE", "list");
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("list", find(broadcasts, BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to write, so the status becomes ERROR_SAVING
        // and the ERROR broadcast carries that status name.
        handle("SAVE", "list");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", find(broadcasts, BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsLoadingAndExpanding()
    {
        handle("SAVE", "list");
        // Cancel goes through onStartCommand rather than onHandleIntent, and it stays in effect
        // across both the load and the expand that follow.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);

        handle(PlaylistManager.createLoadIntent(app(), "list"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        handle("EXPAND", "list");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusChecksFollowTheStoredStatus()
    {
        // Before any request has run, no status is stored, and it reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());

        // Without its resource ids the expansion stops at the first array, still EXPANDING.
        assertThrows(Resources.NotFoundException.class, () -> manager.onHandleIntent(new Intent(ACTION + "EXPAND")));
        // The exception leaves the stored status at EXPANDING, so every check that includes
        // expanding reports true.
        assertTrue(PlaylistManager.isExpanding(app()));
        assertTrue(PlaylistManager.isLoadingOrExpanding(app()));
        assertTrue(PlaylistManager.isSavingOrExpanding(app()));

        // A completed save replaces that status, so none of the in-progress checks holds any
        // longer.
        handle("SAVE", "list");
        assertFalse(PlaylistManager.isExpanding(app()));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app()));
        assertFalse(PlaylistManager.isSavingOrExpanding(app()));
    }
}
