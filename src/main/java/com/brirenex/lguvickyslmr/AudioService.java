/*
 * Holds a single static volatile reference, so a playlist handed in on a worker thread is visible
 * to getPlaylist on any other thread; it is null until the first call.
 */
package com.brirenex.lguvickyslmr;

/**
 * The player's side of the playlists: it keeps the playlist it was last told of, where the rest of
 * the app can read it. Playback itself is not part of this audio layer.
 */
public class AudioService
{
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded)
    {
        playlist = expanded;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }
}
