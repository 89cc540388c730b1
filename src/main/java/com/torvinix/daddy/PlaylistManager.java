/*
 * A background service loads, expands and saves one playlist on a single worker thread, reporting
 * each result through local broadcasts. Every step records a status in both a field and shared
 * preferences, so other components can poll it with the static readers, while results go out as
 * broadcasts tagged with the filename or playlist id. Loaded and expanded playlists become the
 * static current playlist, which later expand and save requests start from, so a load, or
 * setCurrentPlaylist, must come first. A cancel request is handled on the calling thread by
 * flagging the running loader or expander through volatile fields.
 */
package com.torvinix.daddy;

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
 * As an IntentService, intents are handled one at a time off the main thread, and the service
 * stops itself when the queue empties.
 */
public class PlaylistManager extends IntentService {
    /**
     * Actions a caller puts on intents sent to this service; onHandleIntent dispatches on them.
     */
    private static final String ACTION_LOAD = "com.example.audioapp.Audioplayer_1587436801_906600c3ad.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.example.audioapp.Audioplayer_1587436801_906600c3ad.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.example.audioapp.Audioplayer_1587436801_906600c3ad.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.example.audioapp.Audioplayer_1587436801_906600c3ad.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process see
     * them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.example.audioapp.Audioplayer_1587436801_906600c3ad.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.audioapp.Audioplayer_1587436801_906600c3ad.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = "com.example.audioapp.Audioplayer_1587436801_906600c3ad.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = "com.example.audioapp.Audioplayer_1587436801_906600c3ad.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = "com.example.audioapp.Audioplayer_1587436801_906600c3ad.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for both incoming intents and outgoing broadcasts; STATUS carries a
     * PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Shared-preferences file and key under which the last status name is persisted.
     */
    private static final String PREF_NAME = "com.example.audioapp.Audioplayer_1587436801_906600c3ad.PlaylistManager";

    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Every action and broadcast name above starts with this prefix, so a receiver can recognise
     * all of them by it.
     */
    private static final String ACTION_PREFIX = "com.example.audioapp.Audioplayer_1587436801_906600c3ad.PlaylistManager.";

    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it, so it
     * must be set before those sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request; checked after loading and before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Shared by every instance and by static callers; holds the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super("Audioplayer_1587436801_906600c3ad_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, so any existing file is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, compares its timestamp against the max age and reads it only when fresh,
     * setting the status on each outcome. A null return means stale, missing, failed or cancelled;
     * the caller tells these apart through status and the cancel checks.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        PlaylistStatus failure = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) { // finished
                    // Example: maxAge 1000 and a timestamp 5000 ms before now give age 5000, so
                    // the status becomes STALE and null is returned; a timestamp in the future
                    // gives a negative age and is also stale.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE); // playlist is stale
                    } else {
                        // The audio service gets the playlist as soon as it is read, before the
                        // loaded broadcast is sent.
                        p = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.setPlaylist(p);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than a generic loading error.
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                failure = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            // Set after the try so one place writes the failure status.
            if (failure != null) {
                setStatus(failure);
            }
        }
        return p;
    }

    /**
     * Returns UNKNOWN when nothing was stored; a stored name must match a PlaylistStatus constant,
     * since valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            s = PlaylistStatus
                    .valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end in
     * a save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * status goes SAVING, then SAVED or ERROR_SAVING, and a matching broadcast follows.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here means a cancel arriving during the save targets the writer,
            // and onDestroy skips cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistFile(p);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preference together so in-process and cross-component readers
     * agree.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus(PREF_STATUS_KEY, s);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is on disk before the following broadcast goes
     * out.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, which tells receivers what failed; filename and playlist id
     * are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, as every result path broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While not saving, an unfinished read is marked cancelled, and an unfinished expansion is
        // cancelled as well.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD: the status is LOADING first, then exactly one of CANCELLED_LOADING, loaded or
            // not-loaded is broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // read props from intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than 86,400,000 ms (24 hours) counts as stale.
                long maxAgeMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // do load playlist
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if the file was read.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        // playlist loaded successfully, broadcast info
                        if (p != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // store playlist
                            currentPlaylist = p;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // loading playlist failed, broadcast failure info
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
                        // letting receivers react to the cause.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist with the current playlist's id and name plus tracks
                // from four string-array resources, then installs it and can save it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                if (p != null) {
                    // read props from intent
                    Resources res;
                    String id = p.id;
                    int filesArrayResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving here; a null filename with the flag set
                    // still reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // build the expanded playlist from the files, titles,
                    // descriptions and track types arrays
                    Playlist np = null;
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    p.id, p.name);
                            if (expander != null) {
                                // Each id must name a string-array resource; addTracks combines
                                // the four arrays into tracks.
                                String[] files = res
                                        .getStringArray(filesArrayResId);
                                String[] titles = res
                                        .getStringArray(titlesArrayResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsArrayResId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesArrayResId);
                                // copy the playlist's state to the expander
                                expander.currentIndex = p.currentIndex;
                                expander.shuffle = p.shuffle;
                                expander.repeat = p.repeat;
                                expander.position = p.position;
                                np = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // The expander may be cancelled from onStartCommand while addTracks runs, so
                    // this is checked before using np.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (np != null) {
                        // playlist expanded successfully, broadcast info
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service switches to the expanded playlist before receivers
                        // hear of it.
                        AudioService.setPlaylist(np);
                        if (np != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // store playlist
                            currentPlaylist = np;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, np.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers see EXPANDED and
                        // then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(np, filename);
                        }
                    } else {
                        // expanding playlist failed, broadcast failure info
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever is in currentPlaylist, which is null until a load, expand
                // or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                // read props from intent
                Playlist p = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // save playlist
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so a cancel reaches the running loader or
        // expander without waiting behind the work queued ahead of it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, so onDestroy also cancels whatever is still pending or
            // running.
            stopSelf();
        }
        // The super call still queues every intent, including the cancel, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
