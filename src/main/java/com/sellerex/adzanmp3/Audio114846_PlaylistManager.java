/*
 * Background IntentService that loads, expands and saves a playlist on its worker thread, one
 * intent at a time, and keeps the current playlist in a static field read by other components.
 * Each step writes its status both to a volatile field and to private SharedPreferences under key
 * STATUS, which readStatus and the isLoading, isSaving and isExpanding checks read. Results go out
 * as local broadcasts carrying filename, playlist id or status extras. A CANCEL intent is handled
 * in onStartCommand as soon as it arrives, marking the running store or expander as cancelled;
 * onHandleIntent then reports a cancelled status instead of a result.
 */
package com.sellerex.adzanmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio114846_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate; every broadcast sent by this class goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here clears it, so once set, later LOAD and EXPAND intents on this instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared across service instances; replaced after a successful LOAD or EXPAND
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
	 * worker thread runs it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last status set; mirrors the STATUS preference and is copied into error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile for the same reason as the expander: the main thread marks it cancelled while the
	 * worker thread loads or saves through it.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	
	public Audio114846_PlaylistManager() {
        // The name is passed to IntentService for its worker thread. The status starts as UNKNOWN
        // in memory only; the preference is untouched until setStatus runs.
        super("Audio114846_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
	
	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so the stored playlist is
	 * accepted however old it is. Without this extra, onHandleIntent would default to one day.
	 */
	static Intent buildLoadIntent(final Context context, final String name) {
        final Intent intent = new Intent(
                "com.sellerex.adzanmp3.Audio114846.PlaylistManager.action.LOAD", null, context,
                Audio114846_PlaylistManager.class);
        intent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME", name);
        intent.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
	
	/**
	 * Returns the stored playlist, or null when it is stale, failed, missing, unreadable or
	 * cancelled. Only a fresh load sets FRESH and notifies AudioService. For example, with
	 * ageMillis 86400000 and a store timestamp 90000000 ms before now, age exceeds the limit,
	 * giving STALE and null. A timestamp in the future gives a negative age and is stale too.
	 */
	private Playlist loadPlaylist(final String fullPath, final long ageMillis) {
        Playlist loaded = null;
        this.playlistStore = new Playlist.PlaylistStore();
        if (this.playlistStore != null) {
            PlaylistStatus error;
            try {
                // The clock is read before the load, so age is measured from the moment reading
                // began.
                final long now = System.currentTimeMillis();
                this.playlistStore.load(this, fullPath);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    final long age = now - this.playlistStore.timestamp;
                    if (ageMillis > 0 && (age < 0 || age > ageMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loaded = this.playlistStore.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    }
                }
                else if (this.playlistStore.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null here without changing the status.
                return loaded;
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; it
                // maps to NOT_FOUND, and other read errors map to ERROR_LOADING.
                error = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(error);
        }
        return loaded;
    }
	
	/**
	 * Reads the status the service last stored, or UNKNOWN if none was ever written. The stored
	 * text is an enum name from putStatus, which valueOf turns back into the constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.sellerex.adzanmp3.Audio114846.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
	
	/**
	 * Shared start of the action and broadcast strings; the extra keys use a different prefix
	 * without the Audio114846 part.
	 */
	public static String getActionPrefix() {
        return "com.sellerex.adzanmp3.Audio114846.PlaylistManager.";
    }
	
	/**
	 * Lets callers choose the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
	
	/**
	 * A null playlist or a null or empty path fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status goes SAVING, then SAVED plus a saved broadcast, or
	 * ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String fullPath) {
        if (playlist == null || fullPath == null || "".equals(fullPath)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fullPath, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, fullPath);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fullPath);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(fullPath, null);
            }
        }
    }
	
	/**
	 * Keeps the in-memory field and the preference in step, so readStatus in another component
	 * sees the same value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        this.putStatus("STATUS", newStatus);
    }
	
	private void broadcastSaved(final String filename) {
        final Intent broadcast = new Intent();
        // Receivers learn the saved file from the FILENAME extra; no playlist id is sent.
        broadcast.setAction("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }
	
	/**
	 * commit writes synchronously, which is acceptable here because setStatus runs on the worker
	 * thread.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(
                "com.sellerex.adzanmp3.Audio114846.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
	
	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.sellerex.adzanmp3.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }
	
	static Playlist getPlaylist() {
        return Audio114846_PlaylistManager.currentPlaylist;
    }
	
	static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * EXPANDING counts as loading here, and isSaving treats it as saving as well.
	 */
	static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
	@Override
	public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast method uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
        // A store is left alone while the status is SAVING, so a save in progress finishes;
        // otherwise a pending or running store is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null
                && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.playlistExpander != null
                && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread. LOAD, EXPAND and SAVE are handled; any other action does
        // nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.sellerex.adzanmp3.Audio114846.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME");
                // A one-day default applies when the extra is absent; buildLoadIntent passes 0,
                // which turns the check off.
                final long maxAge = intent.getLongExtra(
                        "com.sellerex.adzanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a load cancelled partway reports
                    // CANCELLED_LOADING even though loadPlaylist left the status unchanged.
                    if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled())
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(
                                "com.sellerex.adzanmp3.PlaylistManager.extra.STATUS",
                                this.status.name());
                        broadcast.putExtra(
                                "com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME",
                                filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before sending, so receivers calling
                            // getPlaylist see the new playlist.
                            Audio114846_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(
                                    "com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcast.putExtra(
                                    "com.sellerex.adzanmp3.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.sellerex.adzanmp3.Audio114846.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setPlaylist last left here; with none, it
                // reports ERROR_EXPANDING.
                final Playlist current = Audio114846_PlaylistManager.currentPlaylist;
                if (current == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    final String playlistId = current.id;
                    // Callers must supply all four array ids. A missing one reads as 0, which
                    // names no resource, so getStringArray throws.
                    final int filesResId = intent.getIntExtra(
                            "com.sellerex.adzanmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.sellerex.adzanmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent
                            .getIntExtra(
                                    "com.sellerex.adzanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int typesResId = intent.getIntExtra(
                            "com.sellerex.adzanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent
                            .getStringExtra("com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME");
                    boolean save;
                    // An empty filename turns saving off. A null filename leaves the
                    // SAVE_AFTER_EXPANDING flag in charge, and savePlaylist then fails with
                    // ERROR_SAVING.
                    if ("".equals(filename)) {
                        save = false;
                    } else {
                        save = intent
                                .getBooleanExtra(
                                        "com.sellerex.adzanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }
                    Playlist expanded = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                    } else if (current != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field before expand runs, so onStartCommand or
                            // onDestroy can cancel it partway.
                            this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descResId);
                                final String[] types = res.getStringArray(typesResId);
                                final Playlist.PlaylistExpander expander = this.playlistExpander;
                                // Album-level fields are copied from the current playlist so the
                                // expanded playlist keeps them.
                                expander.baseUrl = current.baseUrl;
                                expander.album = current.album;
                                expander.artist = current.artist;
                                expander.artwork = current.artwork;
                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during expansion wins over any result that was built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the static field is replaced and the
                        // expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.sellerex.adzanmp3.Audio114846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio114846_PlaylistManager.currentPlaylist = expanded;
                            broadcast.putExtra(
                                    "com.sellerex.adzanmp3.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error broadcast.
                        if (save) {
                            this.savePlaylist(expanded, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            } else if ("com.sellerex.adzanmp3.Audio114846.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again for a valid playlist and path, and turns it to
                // ERROR_SAVING otherwise.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio114846_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("com.sellerex.adzanmp3.PlaylistManager.extra.FILENAME"));
            } else {
                "com.sellerex.adzanmp3.Audio114846.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null
                && "com.sellerex.adzanmp3.Audio114846.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
	
}
