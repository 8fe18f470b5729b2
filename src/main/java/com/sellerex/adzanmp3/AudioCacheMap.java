package com.sellerex.adzanmp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by audio uri. It is used from the main thread and from
 * the loader, saver and updater workers, so every access holds the map's lock; the status
 * listener is called outside it. The map keeps at most `capacity` items: adding one more drops
 * the item used longest ago and deletes its file.
 */
public class AudioCacheMap {

	public interface DeleteResultListener {
		void onDeleteResult(String keyOrUri, String path, boolean success);
	}

	/** A download is written here first and renamed to the item's path once it is complete. */
	static final String TEMP_SUFFIX = ".tmp";
	/**
	 * Capacity 0: every item added is dropped again at once, so EMPTY never holds an item.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Volatile because it is set on one thread and read by whichever thread changes a status.
	 */
	public volatile AudioCacheStatusListener statusListener;
	public volatile DeleteResultListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteResultListener deleteListener) {
		this.deleteListener = deleteListener;
		// Access order: get and put move an entry to the end, so the eldest entry is the one used
		// longest ago. Reading a status through getCacheItem counts as use; containsItem does not.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// With capacity 3, adding a fourth item makes size() 4, and the eldest is dropped.
				if (size() <= capacity) {
					return false;
				}
				File file = new File(getFilePath(eldest.getValue().fileName));
				// An item with no file name, or whose file is already gone, is dropped without a
				// delete and without telling the listener.
				if (eldest.getValue().fileName.length() > 0 && file.exists()) {
					boolean deleted = file.delete();
					// Read once, so a listener swapped on another thread is not seen half-way.
					DeleteResultListener listener = AudioCacheMap.this.deleteListener;
					if (listener != null) {
						listener.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
					}
				}
				return true;
			}
		};
	}

	/** The cache folder on external storage; every item's file lives in it. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	public String getFilePath(String fileName) {
		return getDirectory() + "/" + fileName;
	}

	/** Holds the lock. */
	private CacheItem item(String key) {
		// Adding an unknown key can drop the eldest item and delete its file.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean containsItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getCacheItem(String key) {
		// An unknown key is not added.
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getCacheItem(key).state;
	}

	public synchronized boolean isCached(String key) {
		return getCacheItem(key).isCached;
	}

	public synchronized void setFlag(String key, boolean cached) {
		item(key).isCached = cached;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setPosition(String key, int millis) {
		item(key).position = millis;
	}

	public void setStatus(String key, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = items.get(key);
			// Taken before item(key) adds it, so a key seen for the first time always counts as a
			// change.
			changed = (item == null) || (item.state != status);
			item(key).state = status;
		}
		AudioCacheStatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public void setProgressStatus(String key, int progress, CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	/** Only the file name is kept; the item's path is always under getDirectory(). */
	public synchronized void setPath(String key, String path) {
		// A path in another folder is read back under getDirectory() with the same name.
		item(key).fileName = new File(path).getName();
	}

	/** The item's file path, or "" when it has no file name yet. */
	public synchronized String getItemPath(String key) {
		String fileName = getCacheItem(key).fileName;
		return (fileName.length() > 0) ? getFilePath(fileName) : "";
	}

	public synchronized String getItemTempPath(String key) {
		String path = getItemPath(key);
		return (path.length() > 0) ? path + TEMP_SUFFIX : "";
	}

	/**
	 * A new path for downloading key, named after the uri's last segment. A number is put in
	 * front while the name is held by another item or by a file, so a download never overwrites.
	 */
	public synchronized String createTempPath(String key) {
		// A uri with no path segment, such as a bare host, gives the name "audio".
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		String fileName = name;
		// With "song.mp3" taken, the next tries are "1_song.mp3", "2_song.mp3" and so on. The .tmp
		// file is checked too, since a download in progress exists only under that name.
		for (int i = 1; isTaken(fileName); i++) {
			fileName = i + "_" + name;
		}
		return getFilePath(fileName);
	}

	/**
	 * The caller holds the lock.
	 */
	private boolean isTaken(String fileName) {
		for (CacheItem item : items.values()) {
			if (fileName.equals(item.fileName)) {
				return true;
			}
		}
		return new File(getFilePath(fileName)).exists() || new File(getFilePath(fileName) + TEMP_SUFFIX).exists();
	}

	/** other's items replace this map's items under the same keys: they are the newer ones. */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		// The copy is taken under other's lock and put under this lock, never holding both, so two
		// maps merging into each other cannot deadlock.
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// Going past capacity drops this map's least recently used items and deletes their
			// files.
			items.putAll(copy);
		}
	}

	/** Reads the named file of the app's files, written by save; the items are added to this map. */
	public void load(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			// A count of 0 or below reads nothing. Progress is not in the file, so loaded items
			// keep their default progress.
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				// The lock is taken per item, so other threads can reach the map between items.
				synchronized (this) {
					CacheItem item = item(key);
					item.fileName = in.readUTF();
					item.isCached = in.readBoolean();
					item.state = CacheItem.Status.valueOf(in.readUTF());
					item.position = in.readInt();
				}
			}
		} finally {
			in.close();
		}
	}

	/** Writes the item count, then each item's key, file name, flag, status and position. */
	public synchronized void save(Context context, String filename) throws IOException {
		// MODE_PRIVATE replaces the file's contents, so it holds only this save.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			// The field order must match load exactly.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().fileName);
				out.writeBoolean(entry.getValue().isCached);
				out.writeUTF(entry.getValue().state.name());
				out.writeInt(entry.getValue().position);
			}
		} finally {
			out.close();
		}
	}
}
