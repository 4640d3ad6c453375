/*
 * A Playlist holds four parallel string lists indexed by track. Persister writes it as one JSON
 * object with id, name, timestamp and the four lists named in LISTS, and reads it back. Expander
 * builds a longer Playlist by appending arrays to copies of its own lists. Both helpers keep a
 * volatile state that another thread may set to Cancelled; their loops check it between lists and
 * then stop without producing a playlist.
 */
package com.brirenex.lguvickyslmr;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its id, its name and the files, titles, descriptions and track types of its tracks.
 */
public class Playlist
{
    /**
     * The order matches the constructor's list order and the index of list(int), so LISTS[i] is
     * the JSON name of list(i).
     */
    private static final String[] LISTS = {"files", "titles", "descriptions", "trackTypes"};

    public final String id;
    public final String name;
    public final List<String> files;
    public final List<String> titles;
    public final List<String> descriptions;
    public final List<String> trackTypes;

    Playlist(final String id, final String name, final List<String> files, final List<String> titles,
             final List<String> descriptions, final List<String> trackTypes)
    {
        this.id = id;
        this.name = name;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * The playlist that the persister loaded.
     */
    public Playlist(final Persister persister, final Context context, final byte unused)
    {
        // Valid only after load has ended in Loaded, since persister.playlist is null before that;
        // the lists passed on are the persister's own, not copies.
        this(persister.playlist.id, persister.playlist.name, persister.playlist.files, persister.playlist.titles,
                persister.playlist.descriptions, persister.playlist.trackTypes);
    }

    private List<String> list(final int index)
    {
        // Builds a fixed four-element list on each call; an index outside 0 to 3 throws
        // IndexOutOfBoundsException.
        return Arrays.asList(files, titles, descriptions, trackTypes).get(index);
    }

    /**
     * Loads a playlist from, or saves one to, the app's private file of a name, with the time of
     * saving. Its state may be set to Cancelled from another thread while it loads.
     */
    public static class Persister
    {
        public enum State
        {
            Idle, Loading, Paused, Cancelled, Failed, Loaded, Saving, Saved
        }

        public volatile State state = State.Idle;
        /**
         * Milliseconds from System.currentTimeMillis; set by save and read back by load.
         */
        public long timestamp;
        private Playlist playlist;

        public Persister()
        {
        }

        public Persister(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == State.Cancelled;
        }

        /**
         * FileNotFoundException when there is no such file, IOException when it can't be read;
         * content that isn't a playlist ends in state Failed.
         */
        public void load(final Context context, final String filename) throws IOException
        {
            // A persister already cancelled does nothing and stays Cancelled.
            if (isCancelled()) {
                return;
            }
            state = State.Loading;
            // Runs before the try, so its IOException, including FileNotFoundException, passes to
            // the caller with the state still Loading.
            String text = AudioCacheMap.readFile(context, filename);
            try {
                JSONObject json = new JSONObject(text);
                List<List<String>> lists = new ArrayList<>();
                // Cancellation is checked before each list; a missing key or a value that is not
                // an array throws JSONException and ends in Failed.
                for (int i = 0; i < LISTS.length && !isCancelled(); i++) {
                    JSONArray array = json.getJSONArray(LISTS[i]);
                    List<String> list = new ArrayList<>();
                    for (int j = 0; j < array.length(); j++) {
                        list.add(array.getString(j));
                    }
                    lists.add(list);
                }
                // Returning here keeps the state Cancelled and leaves playlist and timestamp as
                // they were.
                if (isCancelled()) {
                    return;
                }
                // A missing timestamp, id or name throws JSONException and ends in Failed;
                // playlist is assigned only once all have been read.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.getString("name"), lists.get(0), lists.get(1), lists.get(2), lists.get(3));
                state = State.Loaded;
            } catch (JSONException e) {
                state = State.Failed;
            }
        }

        public void save(final Context context, final String filename) throws IOException
        {
            // Needs the playlist given to Persister(Playlist); without one, playlist.id throws
            // NullPointerException.
            state = State.Saving;
            try {
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name);
                for (int i = 0; i < LISTS.length; i++) {
                    json.put(LISTS[i], new JSONArray(playlist.list(i)));
                }
                // Taken at save time and written with the lists; PlaylistManager's age check
                // compares it with the clock after a load.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                AudioCacheMap.writeFile(context, filename, json.toString());
            } catch (JSONException e) {
                state = State.Failed;
                // An IOException from writeFile is not caught here, so it passes through with the
                // state still Saving; only JSONException sets Failed.
                throw new IOException(e);
            }
            state = State.Saved;
        }
    }

    /**
     * Builds a playlist of the expander's tracks followed by new ones, leaving its lists as they
     * were. It may be cancelled from another thread while it runs.
     */
    public static class Expander
    {
        public enum State
        {
            Idle, Running, Paused, Cancelled, Done
        }

        public volatile State state = State.Idle;
        /**
         * Public and replaceable, so a caller may point these at another playlist's lists; expand
         * reads them but never changes them.
         */
        public List<String> files = new ArrayList<>();
        public List<String> titles = new ArrayList<>();
        public List<String> descriptions = new ArrayList<>();
        public List<String> trackTypes = new ArrayList<>();
        private final String id;
        private final String name;
        private Playlist playlist;

        public Expander(final String id, final String name)
        {
            this.id = id;
            this.name = name;
        }

        public void cancel()
        {
            state = State.Cancelled;
        }

        public boolean isCancelled()
        {
            return state == State.Cancelled;
        }

        public Expander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
        {
            // A cancelled expander returns at once and keeps playlist as it was, null unless an
            // earlier call finished.
            if (isCancelled()) {
                return this;
            }
            state = State.Running;
            List<List<String>> lists = new ArrayList<>();
            List<List<String>> from = Arrays.asList(this.files, this.titles, this.descriptions, this.trackTypes);
            List<String[]> added = Arrays.asList(files, titles, descriptions, trackTypes);
            for (int i = 0; i < LISTS.length && !isCancelled(); i++) {
                // Copying first keeps the expander's own lists unchanged. Example: files [a, b]
                // plus the array {c} gives a new list [a, b, c] while files stays [a, b].
                List<String> list = new ArrayList<>(from.get(i));
                list.addAll(Arrays.asList(added.get(i)));
                lists.add(list);
            }
            // A cancel during the loop leaves lists short, so no playlist is built and the state
            // stays Cancelled.
            if (!isCancelled()) {
                playlist = new Playlist(id, name, lists.get(0), lists.get(1), lists.get(2), lists.get(3));
                state = State.Done;
            }
            // Returns this so the caller can chain getPlaylist.
            return this;
        }

        /**
         * Null unless the expansion ran to its end.
         */
        public Playlist getPlaylist()
        {
            return playlist;
        }
    }
}
