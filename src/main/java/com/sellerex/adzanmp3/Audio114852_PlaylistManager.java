/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each phase change after construction goes through
 * setStatus, which keeps the status in memory and also writes its name to private
 * SharedPreferences. That lets the static readStatus and is… helpers report the phase from any
 * context without a service instance. A loaded or expanded playlist becomes the static current
 * playlist, which later EXPAND and SAVE intents read. CANCEL is handled in onStartCommand on the
 * main thread; it sets the volatile flags and the store or expander state, and the worker checks
 * these after each job.
 */
package com.sellerex.adzanmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio114852_PlaylistManager extends IntentService {

    /**
     * Both persistStatus and readStatus open this preferences file and key, so the two must stay
     * equal for the static status helpers to see what the service writes.
     */
    private static final String PREFS_NAME = "com.sellerex.adzanmp3.Audio114852.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These request actions are dispatched in onHandleIntent; CANCEL is acted on only in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.sellerex.adzanmp3.Audio114852.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.sellerex.adzanmp3.Audio114852.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.sellerex.adzanmp3.Audio114852.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.sellerex.adzanmp3.Audio114852.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts sent through the LocalBroadcastManager; each one adds CATEGORY_DEFAULT,
     * and all share the prefix returned by getActionPrefix.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.sellerex.adzanmp3.Audio114852.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a different prefix from the actions (no Audio114852 segment), so
     * getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sellerex.adzanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.sellerex.adzanmp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sellerex.adzanmp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.sellerex.adzanmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sellerex.adzanmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sellerex.adzanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sellerex.adzanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sellerex.adzanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // 24 hours
    private static final long MAX_AGE_OF_PLAYLIST_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance for as long as the process lives;
     * successful LOAD and EXPAND jobs replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread and also read or written on the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Set once by CANCEL and not cleared in this instance, so any later LOAD or EXPAND handled by
     * the same instance reports a cancelled outcome.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save, so a cancel always reaches the store of the latest job.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public Audio114852_PlaylistManager() {
        super("Audio114852_PlaylistManager");
        // Set directly, not through setStatus, so nothing is persisted here and readStatus keeps
        // returning the last value an earlier instance wrote.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no limit; a LOAD intent built without
     * that extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio114852_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only in the FRESH case; otherwise it returns null after setting STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeOfPlaylistMillisecs) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before the read, so the playlist's age is measured from when the request
                // started and a slow read does not push it over the limit.
                long nowMillis = System.currentTimeMillis();
                playlistStore.load(this, fileName);

                // When the read was cancelled, the status stays LOADING and null is returned. The
                // caller then reports that outcome by its own checks.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit and the status becomes STALE; a timestamp
                    // later than now gives a negative age and is also STALE.
                    long playlistAgeMillis = nowMillis - playlistStore.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeOfPlaylistMillisecs > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeOfPlaylistMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is stored before AudioService is told about the playlist, so
                        // anything it triggers already reads the FRESH status.
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            readStatus = PlaylistStatus.valueOf(statusString);
        }

        return readStatus;
    }

    /**
     * Matches the leading part of every ACTION_ constant above, so a receiver can recognise this
     * class's actions by prefix.
     */
    public static String getActionPrefix() {
        return "com.sellerex.adzanmp3.Audio114852.PlaylistManager.";
    }

    /**
     * Plain static write with no locking; the worker thread calls it on LOAD and EXPAND success,
     * each time before the matching broadcast goes out.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio114852_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; if either is missing, or the store's
     * save throws, it falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // SAVING is stored before the store exists so that onDestroy, which skips cancelling
            // the store while SAVING, lets a started save run to its end.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps the success path from reaching the ERROR_SAVING lines
                // below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // A null file name is allowed here; broadcastError then leaves the filename extra out.
        broadcastError(fileName, null);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; broadcastError and the not-loaded
     * broadcast read the field, and the static helpers read the stored copy.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void persistStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns already sees the new value.
                prefsEdit.commit();
            }
        }
    }

    /**
     * Always sends the current status name, so callers must call setStatus before calling this;
     * the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read only the persisted value, so they report whatever the last setStatus
     * stored, even if no service instance is running now.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    ///////////////////////////
    // Service LifeCycle
    ///////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent call, so every broadcast path
        // can use this manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is still pending or running is cancelled unless a save is under way, so a
        // save in progress is not cut off; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on its single worker thread, so LOAD, EXPAND and SAVE jobs
        // never overlap within an instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent; a zero or negative value means
                // any age is accepted.
                final long maxAgeOfPlaylistMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MAX_AGE_OF_PLAYLIST_MILLISECS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeOfPlaylistMillisecs);
                    // Checked before the result, so a cancel reported by the flag, the store or
                    // the expander gives CANCELLED_LOADING even when a playlist was read.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist gets the new one.
                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here tells receivers why nothing was loaded: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistID = null;

                if (playlist != null) {
                    playlistID = playlist.id;

                    final Playlist newPlaylist;

                    // A missing extra yields 0, so each of these must be supplied as a
                    // string-array resource id for the lookups below.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String newFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns the save off; a null name passes this test and later
                    // makes savePlaylist end in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(newFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        newPlaylist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a CANCEL arriving on the
                            // main thread during expansion can reach it through onStartCommand.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // The new expander starts from the current playlist's id and name,
                                // and these fields copy the rest of its metadata.
                                expander.baseUrl = playlist.baseUrl;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.artwork = playlist.artwork;

                                // build a new playlist from the current one plus the tracks in the resource arrays
                                newPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                newPlaylist = null;
                            }

                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }

                    // Checked after building, so a cancel during expansion wins over any playlist
                    // the expander returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The status is set and AudioService is told before the current playlist
                        // is replaced and EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(newPlaylist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same worker thread after the EXPANDED broadcast, so the
                        // status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, newFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, or a missing or empty file name, savePlaylist ends
                // this job in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Only react to CANCEL in onStartCommand(..)
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued for the worker,
     * so CANCEL takes effect while a job is still running.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startID) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its
                // cancellation of any pending or running store or expander.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startID);
    }
}
