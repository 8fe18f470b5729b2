/*
 * Keeps an in-memory map of audio cache items keyed by source URI and binds it to a named cache
 * file. Separate saver, loader, updater and downloader services do the work, and their results
 * come back as local broadcasts. Public methods and start-command actions change the active map or
 * hand work to those services. Four inner receivers take the replies, update the map and
 * re-broadcast them under this service's own AudioCache actions. The active map, the current file
 * name, the in-flight save and load names, the pending-download set and the change and save
 * timestamps are shared by all of these parts. onCreate must run before anything that broadcasts,
 * and a foreground notification is held while activeDownloads is above zero.
 */
package com.sellerex.adzanmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Registry from cache file name to map, shared by every instance of the service because it is
     * static. It stays null until the first registerCacheMap call and is a ConcurrentHashMap after
     * that. startSaver registers a map here under the file name it passes to the saver.
     * registerAndSaveCurrent keeps an outgoing map here, and switchCache looks a name up here to
     * reuse a map instead of loading it again.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of foreground holds. Each release path lowers it and clamps it at zero. When it
     * reaches zero, the path saves the cache if it changed and removes the foreground
     * notification.
     */
    private int activeDownloads;
    /**
     * Name of the cache file a save is running for, or empty. startSaver skips a second save of
     * the same name. Only saver replies that carry this name are acted on, and each of those
     * clears it.
     */
    private String savingFileName;
    /**
     * Name of the cache file a load is running for, or empty. startLoader skips a repeat request
     * for the same name, and loader replies for this name clear it.
     */
    private String loadingFileName;
    /**
     * Name the active cacheMap belongs to; empty until setCacheFile picks one. It travels with
     * each download request, so a reply can tell whether it belongs to the map that is active now.
     */
    private String currentFileName = "";
    /**
     * Timestamp of the last finished save, taken from the save request rather than from the time
     * of the reply. Example: a change at 1000 and a save started at 1500 give lastSaveTime 1500 on
     * success. A change at 1700, made during that save, leaves lastChangeTime above it, so
     * isChangedSinceSave stays true and the next saveIfChanged saves again.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change and after each load or merge, so all of these count as
     * unsaved work.
     */
    private long lastChangeTime;
    /**
     * Cache file to load once the running save ends. Each saver reply starts that load and clears
     * the name, and startLoader also clears it when it starts that same name.
     */
    private String queuedFileName = "";
    /**
     * Keys handed to the downloader and not yet finished. Each removal path sets it back to null
     * when it empties, which is why isPendingDownload checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Given to every map this service creates or adopts, so a delete result from any map becomes a
     * DELETED or ERROR broadcast carrying the key.
     */
    private AudioCacheMap.DeleteResultListener deleteCallback = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String keyOrUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(keyOrUri, path);
            } else {
                broadcastErrorMessage(keyOrUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Made during field initialisation, before onCreate. statusChangeListener is declared after
     * this field and is still null at this point, so onCreate attaches it instead.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(1024, deleteCallback);
    /**
     * Stamps lastChangeTime first, so any status change marks the cache as unsaved. It then
     * broadcasts STATUS_CHANGE with the status name and key, and passes the change on to
     * stateListener if one is set.
     */
    private AudioCacheStatusListener statusChangeListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.sellerex.adzanmp3.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.sellerex.adzanmp3.extra.STATUS", newStatus.name())
                    .putExtra("com.sellerex.adzanmp3.extra.FILE", key)
            );
            if (stateListener != null) {
                stateListener.onStatusChanged(key, newStatus);
            }
        }
    };
    /**
     * Optional second listener; null-checked before each call.
     */
    private AudioCacheStatusListener stateListener;

    /**
     * Capacity for each map made here; 1024, the same value the field-initialised map uses.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads; a call that ends without starting a download takes it
     * off again. Calling startForeground again with the same id replaces the notification that is
     * already showing.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key changes nothing. A null map removes the entry for the key, so the same
     * call both registers and unregisters.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Null for an empty key, before any registration, or for a name never registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        return (key != null && key.length() > 0 && cacheMaps != null) ? cacheMaps.get(key) : null;
    }

    /**
     * Reads the flag markNotFound writes, from the private "AudioCacheService" preferences under
     * "notfound_" plus the file name. It is false for an empty name or when nothing was written.
     * mergeAndDeleteCache uses it to skip files already merged or already found missing.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notfound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notfound;
    }

    /**
     * apply() writes the flag in the background. Nothing in this class clears it, so once set, a
     * file is skipped by every later mergeAndDeleteCache call.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the file name before the saver starts, because only the name and
     * a timestamp travel in the intent; that timestamp, echoed in the SAVED reply, becomes
     * lastSaveTime. A request for the name already being saved is dropped. A save of a different
     * name replaces savingFileName, so replies for the earlier name are then ignored.
     * ContextCompat.startForegroundService uses startForegroundService on Android O and later and
     * startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (filename.equals(savingFileName) == false) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cache);
                intent.putExtra("com.sellerex.adzanmp3.extra.FILENAME", filename);
                intent.putExtra("com.sellerex.adzanmp3.extra.TIMESTAMP", System.currentTimeMillis());
                savingFileName = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes the map registered under filename the active one. If none is registered yet, a fresh
     * empty map becomes active at once and a load is started; the loaded result is adopted later
     * by the loader receiver. When mergeCurrent is true, items in the outgoing map are merged into
     * the incoming one before it replaces the outgoing map.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            cacheMap.statusListener = statusChangeListener;
            registerCacheMap(filename, cacheMap);
            // The load runs in another service. When its LOADED reply names the current file, the
            // loader receiver calls switchCache again with mergeCurrent true. Whatever map is then
            // registered under the name becomes active, and items gathered in this empty map
            // meanwhile are merged into it.
            startLoader(filename);
        } else {
            // Reattaching both listeners lets a map kept from an earlier switch, or registered by
            // other code, report to this service.
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusChangeListener;
            // The identity check stops a map merging into itself, which happens when the empty map
            // from the branch above is still the one registered.
            if (mergeCurrent && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFileName = filename;
    }

    /**
     * Called whenever activeDownloads falls to zero and from onDestroy. A save of the current file
     * is requested only if a change was stamped after the last finished save.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Tells listeners a requested key needed no download because its file was already on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.sellerex.adzanmp3.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sellerex.adzanmp3.extra.FROM_URI", key)
                .putExtra("com.sellerex.adzanmp3.extra.TO_PATH", path)
        );
    }

    /**
     * Keeps the outgoing map reachable by name and starts writing it out. Switching back to that
     * file later then finds it in the registry without a reload.
     */
    private void registerAndSaveCurrent() {
        registerCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused; each caller sets its own content text and progress before build().
     * The "audio_cache" channel id matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under the given name, which need not be currentFileName when the name
     * comes from a SAVE_CACHE intent.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * An ArraySet holds each key once, so adding a key that is already pending changes nothing.
     */
    private void addPendingDownload(final String item) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(item);
    }

    /**
     * A repeat request for the name already loading is dropped. Starting a load of the queued name
     * clears the queue, since that load is now under way.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFileName) == false) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.sellerex.adzanmp3.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Like the other item setters below, this does nothing when no map is active, as after
     * onDestroy.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Relays a finished download under this service's own DOWNLOADED action, with the source key
     * and the file path.
     */
    final void broadcastDownloaded(String key, String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.sellerex.adzanmp3.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sellerex.adzanmp3.extra.FROM_URI", key)
                .putExtra("com.sellerex.adzanmp3.extra.TO_PATH", path)
        );
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or
     * handed to the downloader. Returns false when there is no map, the key is empty, or the
     * device is offline. The foreground notification is shown before any of these checks, and
     * taken away again when no download is started.
     */
    public final boolean startDownload(final String key, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {

        // Checked before the notification is shown, so asking again for a key already in flight
        // neither raises activeDownloads nor starts a second download.
        if (isPendingDownload(key)) {
            return true;

        } else {
            // Clearing the content text keeps the last download's file name from showing on the
            // new notification.
            showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build()
            );

            if (cacheMap != null && key != null && key.length() > 0) {
                // A cached item whose file is missing on disk falls through and is downloaded
                // again.
                if (!overwriteExisting && cacheMap.isCached(key)) {
                    String path = cacheMap.getItemPath(key);
                    if ((new File(path)).exists()) {
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, path);
                        // Releases the hold taken above, since nothing was started.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return true;
                    }
                }
                // When offline, the code drops to the release below and returns false without
                // changing the item.
                if (ConnectivityUtils.isOnline()) {
                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                    (new File(cacheMap.getDirectory())).mkdirs();
                    // The item's path is pointed at a fresh temp path first. TO_PATH below is read
                    // back from the map, so it names the file the item now points at.
                    String tempPath = cacheMap.createTempPath(key);
                    cacheMap.setPath(key, tempPath);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.sellerex.adzanmp3.extra.FROM_URI", key);
                    intent.putExtra("com.sellerex.adzanmp3.extra.TO_PATH", cacheMap.getItemPath(key));
                    intent.putExtra("com.sellerex.adzanmp3.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.sellerex.adzanmp3.extra.AUTOPLAY", autoplay);
                    // Carries the file the active map belongs to. Replies can then be matched as
                    // current, and a download that finishes after a switch can be written into its
                    // own file by the updater.
                    intent.putExtra("com.sellerex.adzanmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.sellerex.adzanmp3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.sellerex.adzanmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.sellerex.adzanmp3.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.sellerex.adzanmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(intent);
                    // The key is recorded only after the download service is started. The hold
                    // taken above stays until a DOWNLOADED, CANCELLED or ERROR reply, or an
                    // updater reply, releases it.
                    addPendingDownload(key);
                    return true;
                }
            }
            // Reached when there is no map, the key is empty, or the device is offline.
            --activeDownloads;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
            return false;
        }
    }

    /**
     * Empty string when no map is active.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Used both by deleteCallback and by the delete task in deleteCachedFile.
     */
    final void broadcastDeleted(String key, String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.sellerex.adzanmp3.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sellerex.adzanmp3.extra.FROM_URI", key)
                .putExtra("com.sellerex.adzanmp3.extra.TO_PATH", path)
        );
    }

    /**
     * A generic error whose FILE extra is empty, for failures that come with no message.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.sellerex.adzanmp3.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sellerex.adzanmp3.extra.FILE", "")
        );
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. Its LOADED reply makes
     * the loader receiver fold the current items into that file's map and delete the file. The
     * current file and files already flagged not found are skipped.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0 && isNotFound(this, filename) == false && filename.equals(currentFileName) == false) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.sellerex.adzanmp3.extra.FILENAME", filename);
            intent.putExtra("com.sellerex.adzanmp3.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Error broadcast carrying a message and the key or file it concerns.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.sellerex.adzanmp3.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sellerex.adzanmp3.extra.ERROR_MESSAGE", errorMessage)
                .putExtra("com.sellerex.adzanmp3.extra.FILE", key)
        );
    }

    /**
     * Has three cases. With no map, the named map becomes active. If items were gathered before
     * any file was chosen (currentFileName empty), they are merged into the named map. Switching
     * from "a" to "b" first registers and saves "a", then switches without merging, so "b" stays
     * apart. The same name, or an empty one, changes nothing.
     */
    public final void setCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap == null) {
                switchCache(filename, false);
            } else if (filename.equals(currentFileName) == false) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerAndSaveCurrent();
                    switchCache(filename, false);
                } else {
                    switchCache(filename, true);
                }
            }
        }
    }

    /**
     * True only for a key handed to the downloader and not yet finished.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Plain download, with no overwrite and no autoplay.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The item's status is not changed here; a
     * CANCELLED reply from the downloader, handled in FileDownloaderReceiver, sets it and releases
     * the hold.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.sellerex.adzanmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.sellerex.adzanmp3.extra.FROM_URI", key);
                intent.putExtra("com.sellerex.adzanmp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.sellerex.adzanmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when online and the key is cached, even if the path is empty or the delete is
     * still running. The delete's result comes later through the callback. Offline, or for a key
     * that isn't cached, nothing happens and false is returned.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (ConnectivityUtils.isOnline()) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getItemPath(key);
                    if (path != null && path.length() > 0) {
                        if ((new File(path)).exists()) {
                            // FileDeleteTask runs the delete apart from this call. On success the
                            // flag is cleared and the item set READY before DELETED is broadcast;
                            // on failure only an error message is sent.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onFinished(boolean result) {
                                    if (result) {
                                        cacheMap.setFlag(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            })
                                    .execute(path);
                        } else {
                            // A file already gone from disk only has its flag cleared and status
                            // reset; no broadcast is sent.
                            cacheMap.setFlag(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns an empty item rather than null when no map is active.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.containsItem(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(key);
        }
        return "";
    }

    /**
     * Empty string when no map is active.
     */
    public final String getItemTempPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemTempPath(key);
        }
        return "";
    }

    /**
     * Keeps the playback position of an item in the cache, so that it is saved with the item.
     */
    public final void savePosition(String key, int millis) {
        if (cacheMap != null) {
            cacheMap.setPosition(key, millis);
        }
    }

    /**
     * The path a cache item's file name stands for inside the cache folder.
     */
    public final String getFilePath(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fileName);
        }
        return "";
    }

    /**
     * Sent after a plain load of the current file and after a merge-and-delete is applied.
     */
    final void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.sellerex.adzanmp3.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sellerex.adzanmp3.extra.FILENAME", filename)
        );
    }

    /**
     * Shared by the saver and loader cancel replies; the extra names the cache file.
     */
    final void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.sellerex.adzanmp3.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sellerex.adzanmp3.extra.FILENAME", filename)
        );
    }

    /**
     * Bound clients get a ServiceBinder built around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when a client binds again after all clients had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Creates the notification channel, makes sure a map exists with the status listener attached,
     * and registers the four receivers, each one only once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only on Android O and later; on earlier versions the
        // builder's channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so the
            // download notification stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A map is normally already present from field initialisation. The EMPTY check replaces
        // the shared empty instance if that was assigned instead.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        // Attached here because statusChangeListener was still null when the field map was built.
        cacheMap.statusListener = statusChangeListener;
        if (downloaderReceiver == null) {
            // All five downloader replies go to one receiver, which tells them apart by action.
            IntentFilter filter = new IntentFilter("com.sellerex.adzanmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sellerex.adzanmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sellerex.adzanmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sellerex.adzanmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sellerex.adzanmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Saver replies; each of the three outcomes clears savingFileName when it matches.
            IntentFilter filter = new IntentFilter("com.sellerex.adzanmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sellerex.adzanmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sellerex.adzanmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering resets the in-flight save name, so no stale name blocks the first
                // save.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // Loader replies, for both plain loads and merge-and-delete requests.
            IntentFilter filter = new IntentFilter("com.sellerex.adzanmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sellerex.adzanmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sellerex.adzanmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sellerex.adzanmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Resets the in-flight load name for the same reason.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Updater replies, for downloads recorded into a cache file other than the current
            // one.
            IntentFilter filter = new IntentFilter("com.sellerex.adzanmp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sellerex.adzanmp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sellerex.adzanmp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late reply reaches the map. The save check runs
        // next, while cacheMap is still set, because startSaver needs it. Only then are the
        // listeners detached and the map dropped.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch below reads its own extras; an action that matches none of them falls
        // through to the return.
        String action = intent.getAction();
        if (action.equals("com.sellerex.adzanmp3.AudioCache.action.START")) {
            // Do nothing

        } else if (action.equals("com.sellerex.adzanmp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.sellerex.adzanmp3.extra.FILENAME");
            // A missing name falls back to the current file. If that is empty too, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when something changed since the last
            // finished save; without it, the save is requested regardless of changes.
            boolean onlyIfChanged = intent.getBooleanExtra("com.sellerex.adzanmp3.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged == false || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.sellerex.adzanmp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.sellerex.adzanmp3.extra.FILENAME");
            // Same fallback as above; startLoader ignores an empty name.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoader(filename);

        } else if (action.equals("com.sellerex.adzanmp3.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.sellerex.adzanmp3.AudioCache.action.DOWNLOAD")) {
            // Mirrors startDownload's parameters; its boolean result is not passed back to the
            // sender.
            String key = intent.getStringExtra("com.sellerex.adzanmp3.extra.FROM_URI");
            boolean overwriteExisting = intent.getBooleanExtra("com.sellerex.adzanmp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sellerex.adzanmp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sellerex.adzanmp3.extra.AUTOPLAY_INTENT");
            startDownload(key, overwriteExisting, autoplay, autoplayIntent);

        } else if (action.equals("com.sellerex.adzanmp3.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.sellerex.adzanmp3.extra.FROM_URI"));

        }
        // START_NOT_STICKY: after killing the service, Android does not recreate it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Handles saver replies. A reply for a name other than savingFileName is dropped, as it
     * belongs to a save this service no longer tracks. Each outcome clears the in-flight name and
     * starts any load that was waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.sellerex.adzanmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.sellerex.adzanmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The save holds the changes made before it started, not those made while
                    // it ran.
                    lastSaveTime = intent.getLongExtra("com.sellerex.adzanmp3.extra.TIMESTAMP", 0);
                    // Relays success under this service's own SAVED action.
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.sellerex.adzanmp3.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.sellerex.adzanmp3.extra.FILENAME", filename)
                    );
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.sellerex.adzanmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sellerex.adzanmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.sellerex.adzanmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sellerex.adzanmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies, both for plain loads and for merge-and-delete requests from
     * mergeAndDeleteCache. The MERGE_AND_DELETE extra tells the two apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.sellerex.adzanmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sellerex.adzanmp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.sellerex.adzanmp3.extra.MERGE_AND_DELETE", false);
                    // The loaded map of another file becomes active, with the current items merged
                    // into it. It is then registered under the current name, so the current file
                    // now holds both sets. The other file is deleted, flagged not found so it is
                    // never merged again, and dropped from the registry.
                    if (mergeAndDelete) {
                        boolean processed = false;
                        if (filename.length() > 0 && filename.equals(currentFileName) == false) {
                            AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteCallback;
                                cache.statusListener = statusChangeListener;
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath gives the file's place in the app's private
                                // files folder, where openFileOutput writes files of that name.
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onFinished(boolean result) {
                                            // the result of deleting the merged file is ignored
                                        }
                                    })
                                            .execute(path);
                                }
                                // Flagged whatever the delete task's outcome, so the file is not
                                // offered for merging again.
                                markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                processed = true;
                            }
                        }
                        // Stamping a change makes the merged map count as unsaved, so the next
                        // saveIfChanged writes it under the current name.
                        if (processed) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else {
                        // A plain load only takes effect if its file is still the current one; a
                        // load for a file switched away from is ignored.
                        if (filename.equals(currentFileName)) {
                            // mergeCurrent true carries items set in the placeholder map during
                            // the load into the loaded map.
                            switchCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.sellerex.adzanmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sellerex.adzanmp3.extra.FILENAME");
                // Only a cancel for the load in flight is relayed.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.sellerex.adzanmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.sellerex.adzanmp3.extra.FILENAME");
                // For a merge request, a missing file is flagged so mergeAndDeleteCache won't ask
                // for it again, and no error is broadcast. For the plain load in flight, it is
                // reported as a generic error.
                if (intent.getBooleanExtra("com.sellerex.adzanmp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.sellerex.adzanmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sellerex.adzanmp3.extra.FILENAME");
                // Errors from merge requests are dropped without a broadcast; only an error for
                // the load in flight is relayed.
                if (intent.getBooleanExtra("com.sellerex.adzanmp3.extra.MERGE_AND_DELETE", false) == false && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Downloader replies. "current" means the request was made while the same cache file was
     * active. Replies for other keys change the active map only if it already holds that key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.sellerex.adzanmp3.extra.AUDIO_CACHE_FILENAME");
            // A reply with no cache file name is never current.
            boolean current = (cacheFileName != null && cacheFileName.equals(currentFileName));

            // Sets the item to DOWNLOADING and records the key as pending; a key already in the
            // set stays there once.
            if ("com.sellerex.adzanmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.sellerex.adzanmp3.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.containsItem(key)) {
                        String path = intent.getStringExtra("com.sellerex.adzanmp3.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.sellerex.adzanmp3.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.sellerex.adzanmp3.extra.FROM_URI", key)
                                .putExtra("com.sellerex.adzanmp3.extra.TO_PATH", path)
                        );
                    }
                }
            }
            if ("com.sellerex.adzanmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.sellerex.adzanmp3.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.containsItem(key)) {
                        String path = intent.getStringExtra("com.sellerex.adzanmp3.extra.TO_PATH");
                        // The flag marks the item as having its file. The status change then
                        // stamps lastChangeTime, so the download counts as unsaved.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.sellerex.adzanmp3.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is sent as soon as the file is in place; one
                        // that has been cancelled is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sellerex.adzanmp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Worked out before the key is removed below, since isPendingDownload is
                        // false after removal. A current reply releases a hold even when the key
                        // was not pending.
                        boolean pending = current || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download requested under another cache file, the updater service is
                    // asked to record it in that file. This also runs when the active map happened
                    // to hold the key and the block above already updated it.
                    if (current == false) {
                        String path = intent.getStringExtra("com.sellerex.adzanmp3.extra.TO_PATH");
                        if (cacheFileName != null && cacheFileName.length() > 0
                                && key != null && key.length() > 0
                                && path != null && path.length() > 0) {
                            Intent cacheIntent = new Intent("com.sellerex.adzanmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All reply extras, autoplay ones included, are copied first; then
                                // the file name, KEY and PATH are set explicitly.
                                cacheIntent.putExtras(intent.getExtras());
                            }
                            cacheIntent.putExtra("com.sellerex.adzanmp3.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            cacheIntent.putExtra("com.sellerex.adzanmp3.extra.KEY", key);
                            cacheIntent.putExtra("com.sellerex.adzanmp3.extra.PATH", path);
                            // The updater's reply comes back to AudioCacheUpdaterReceiver, which
                            // releases the hold for a key that is still pending.
                            ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
                        }
                    }
                }
            }
            else if ("com.sellerex.adzanmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.sellerex.adzanmp3.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.containsItem(key)) {
                        long progress = intent.getLongExtra("com.sellerex.adzanmp3.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.sellerex.adzanmp3.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.sellerex.adzanmp3.extra.TO_PATH");
                        // Shows the file name only. A TO_PATH of "/cache/audio/a1.mp3" gives
                        // "a1.mp3". A backslash is looked for only when there is no forward slash,
                        // and a path with no separator is shown whole.
                        String filename = "";
                        if (path != null) {
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) slash = path.lastIndexOf('\\');
                            if (slash >= 0) {
                                filename = path.substring(slash + 1);
                            } else {
                                filename = path;
                            }
                        }
                        // The progress bar is built from the byte counts, both cast to int.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.sellerex.adzanmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sellerex.adzanmp3.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The status is set only for a current reply or a key the map holds. The hold
                    // is released only for a current reply or a pending key.
                    if (current || cacheMap.containsItem(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    }
                    if (current || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.sellerex.adzanmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.sellerex.adzanmp3.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.containsItem(key)) {
                        // A message from the downloader is relayed with the key; without one, a
                        // generic error is sent.
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.sellerex.adzanmp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.sellerex.adzanmp3.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.sellerex.adzanmp3.extra.ERROR_MESSAGE", errorMessage)
                                    .putExtra("com.sellerex.adzanmp3.extra.FILE", key)
                            );
                        } else {
                            broadcastError();
                        }
                    }
                    if (current || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater for downloads that finished under another cache file. SAVED
     * fires autoplay and relays the download, and each outcome releases the hold if the key is
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.sellerex.adzanmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.sellerex.adzanmp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.sellerex.adzanmp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.sellerex.adzanmp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.sellerex.adzanmp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // isPendingDownload already proved the set non-null, so no second check is
                    // needed before removal.
                    if (isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Relayed even when the key was not pending, but then no hold is released.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.sellerex.adzanmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sellerex.adzanmp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Releases the hold for a pending key whose update was cancelled; no
                        // broadcast is sent.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sellerex.adzanmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.sellerex.adzanmp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Releases the hold for a pending key whose update failed; no error
                        // broadcast is sent here.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
