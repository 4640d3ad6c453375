/*
 * Serves LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread, all
 * working on one static current playlist. A load reads it from a private file through
 * Playlist.Persister, an expand appends string-array resources to it through Playlist.Expander,
 * and a save writes it out. Each step records its status through setStatus and reports the result
 * in a local broadcast. CANCEL is acted on in onStartCommand on the main thread, which marks the
 * running persister and expander Cancelled; onHandleIntent checks those marks after the work
 * returns.
 */
package com.brirenex.lguvickyslmr;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling load/expand/save operations of playlists in a background thread, notifying of results and storing status information in the SharedPreferences.
 */
public class PlaylistManager extends IntentService {
    /**
     * onStartCommand and onHandleIntent match the intent's action against these with equals.
     */
    private static final String ACTION_LOAD = "com.brirenex.lguvickyslmr.Audioplayer_1593087694_3bd8e4965b.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.brirenex.lguvickyslmr.Audioplayer_1593087694_3bd8e4965b.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.brirenex.lguvickyslmr.Audioplayer_1593087694_3bd8e4965b.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.brirenex.lguvickyslmr.Audioplayer_1593087694_3bd8e4965b.PlaylistManager.action.CANCEL";

    /**
     * Extra names share this prefix; the broadcasts reuse EXTRA_FILENAME, EXTRA_PLAYLIST_ID and
     * EXTRA_STATUS to describe what they report.
     */
    private static final String EXTRA_PREFIX = "com.brirenex.lguvickyslmr.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    /**
     * Every result is sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only receivers
     * inside this app get it.
     */
    private static final String BROADCAST_PREFIX = "com.brirenex.lguvickyslmr.Audioplayer_1593087694_3bd8e4965b.PlaylistManager.broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms. This applies only when a load intent carries no max-age
     * extra. A value of 0 or less turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000l; // Default: 1 day
    private static final String PREFERENCES_NAME = "com.brirenex.lguvickyslmr.Audioplayer_1593087694_3bd8e4965b.PlaylistManager";
    private static final String PERSISTENCE_PREFIX = "com.brirenex.lguvickyslmr.Audioplayer_1593087694_3bd8e4965b.PlaylistManager.";
    /**
     * The key under which putStatus stores, and readStatus reads, the status name.
     */
    private static final String PERSISTENCE_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives each intent and each service instance. Expand and save both
     * work on it, and only a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelRequested;
    /**
     * This instance's latest status, which the broadcasts read; other components read the
     * persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent is handled, so the send methods can rely on
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the persister of the running load or save, so that cancel and onDestroy on the main
     * thread can reach it.
     */
    private volatile Playlist.Persister playlistPersister;
    /**
     * Holds the running expander for the same reason as playlistPersister; each expand request
     * sets a new one.
     */
    private volatile Playlist.Expander playlistExpander;

    public PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * Max age 0 disables the staleness check, so a load started through this intent is never
     * reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Lets other components query the last persisted status without binding to the service.
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored text is not a
     * PlaylistStatus name; putStatus only ever writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PERSISTENCE_STATUS)) {
                // A missing key leaves UNKNOWN; the default passed to getString is not reached
                // because contains was checked first.
                result = PlaylistStatus.valueOf(sharedPreferences.getString(PERSISTENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus of any instance,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return PERSISTENCE_PREFIX;
    }

    /**
     * Other code can set or read the static playlist that expand and save work on; a successful
     * load or expand on the worker thread also replaces it.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A persister that is saving is left alone. Only a load that is running or paused is
        // marked Cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistPersister != null) {
                if (playlistPersister.state == Playlist.Persister.State.Loading || playlistPersister.state == Playlist.Persister.State.Paused) {
                    playlistPersister.state = Playlist.Persister.State.Cancelled;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.Expander.State.Running || playlistExpander.state == Playlist.Expander.State.Paused) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, even while the worker is inside a load or
        // expand, which is why cancel takes effect here and not in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent reads this before an expand starts and after a load returns.
                cancelRequested = true;

                // Persister.load checks this state between lists and then returns early.
                if (playlistPersister != null) {
                    playlistPersister.state = Playlist.Persister.State.Cancelled;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf with no id ends the service, and onDestroy then cancels whatever it
                // still finds running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent Intent
     * @see android.app.IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work starts, so isLoadingOrExpanding reports the load to
                // other components.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default; createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and ends in ERROR_LOADING below.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading, since cancel can arrive at any time during it. By
                    // then loadPlaylist may already have set FRESH and notified AudioService. The
                    // status is overwritten here and the loaded playlist is dropped.
                    if (cancelRequested || (playlistPersister != null && playlistPersister.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Only a fresh load that was not cancelled arrives here with a playlist.
                    if (loadedPlaylist != null) {
                        //--- Notify the playlist loaded
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver that
                            // calls getCurrentPlaylist already gets the loaded playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        //--- Notify the playlist couldn't be loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        // It is still LOADING when the persister ended Failed without an
                        // exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The error carries the filename only when it was an empty string;
                    // broadcastError leaves out a missing one.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;

                // With no current playlist there is nothing to expand, and the error below carries
                // neither filename nor id.
                if (currentPlaylist != null) {
                    // Captured now because currentPlaylist is replaced after a successful expand,
                    // while the error broadcasts below still need this id.
                    final String playlistId = currentPlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // would throw. Callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still lets saving be
                    // requested, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This check comes before any resource is read, so a cancel that arrived
                    // earlier ends the request at once.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the current playlist's id and name, so the
                                // expanded playlist keeps both.
                                playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The expander starts from the current playlist's track lists;
                                    // the resource arrays are what expand adds.
                                    playlistExpander.files = currentPlaylist.files;
                                    playlistExpander.titles = currentPlaylist.titles;
                                    playlistExpander.descriptions = currentPlaylist.descriptions;
                                    playlistExpander.trackTypes = currentPlaylist.trackTypes;
                                    // expand copies these lists before appending, so
                                    // currentPlaylist itself stays unchanged until it is replaced
                                    // below.
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                                }
                            }
                        }
                    }
                    // Cancel can arrive while expand runs. A cancelled expansion is reported as
                    // cancelled even when it returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // The status and AudioService are updated before currentPlaylist changes
                        // and the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        //--- Notify the playlist expanded
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, later expand and save requests work on the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so the status moves on from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no playlist came out and the expander was not marked
                        // cancelled.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, on a Failed persister, on a stale or missing file and on I/O errors.
     * The status set here tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // A new persister for each load replaces any earlier one in the shared field, where
        // onStartCommand and onDestroy can mark it.
        if ((playlistPersister = new Playlist.Persister()) != null) {
            try {
                // Taken before loading, so the time spent reading does not count toward the age.
                long start = System.currentTimeMillis();
                playlistPersister.load(this, filename);
                // After a normal return that is neither cancelled nor Failed, the state is Loaded,
                // which the Playlist constructor below needs. A cancelled load sets no status
                // here; onHandleIntent reports it.
                if (!playlistPersister.isCancelled() && playlistPersister.state != Playlist.Persister.State.Failed) {
                    long age = start - playlistPersister.timestamp;
                    // A timestamp later than start gives a negative age, which also counts as
                    // stale. Example: max age 86400000 and a timestamp 90000000 ms before start
                    // give age 90000000, so the result is STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The new Playlist shares the persister's lists rather than copying them.
                        result = new Playlist(playlistPersister, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the playlist here, before onHandleIntent's cancel
                        // check and broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Every path except a successful save falls through to ERROR_SAVING and an error broadcast.
     * This includes a null playlist and a null or empty filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so a cancel can mark it. onDestroy skips it while the
            // status is SAVING.
            playlistPersister = new Playlist.Persister(playlist);
            if (playlistPersister != null) {
                try {
                    // A cancel that arrives during the save does not stop it, since Persister.save
                    // never reads its state.
                    playlistPersister.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preferences must change together: the field feeds the broadcasts, and the
     * preferences feed readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PERSISTENCE_STATUS, this.status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        // The same private preferences file that readStatus reads.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns. It only runs on the worker thread, so the blocking write does not stall
                // the UI.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this. The filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after a successful save, with the filename that was written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
