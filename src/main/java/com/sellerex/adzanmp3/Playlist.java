package com.sellerex.adzanmp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.sellerex.adzanmp3.Playlist.PlaylistStore.StoreState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current track, and the repeat and shuffle modes that decide which
 * track comes next. A screen and the player may each hold a Playlist object for the same playlist;
 * isSamePlaylist tells them apart from a different playlist.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL: the user asked for the next track. AUTOMATIC: the playing track has ended. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** AUTOMATIC: playlist entries are expanded by the playlist manager without the user asking. */
	public enum ExpandMode { AUTOMATIC }

	public final String id;
	public final String name;
	/**
	 * The assets folder that asset uris are relative to. These screens keep their assets at the
	 * root of the assets, so it stays null.
	 */
	public String folder;
	public final String baseUrl;
	public final String album;
	public final String artist;
	public final String artwork;
	public RepeatMode repeatMode;
	public ShuffleMode shuffleMode;
	/** The player's state, kept here so that the rows can show it. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * A copy of the expander's list, so later changes to that list do not reach this playlist.
	 */
	private final List<AudioItem> items;
	/** The chosen track, which play plays; -1 only in a playlist with no tracks. */
	private int currentIndex;
	/** The item indexes in shuffled order; made when the playlist is first shuffled. */
	private List<Integer> order;

	private Playlist(PlaylistExpander expander) {
		id = expander.playlistId;
		name = expander.name;
		baseUrl = expander.baseUrl;
		album = expander.album;
		artist = expander.artist;
		artwork = expander.artwork;
		repeatMode = expander.repeatMode;
		shuffleMode = expander.shuffleMode;
		items = new ArrayList<>(expander.tracks);
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** True when one of the tracks is a playlist file, which the playlist manager expands. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		int count = res.getStringArray(filesRes).length;
		// Counts by the files array, so the types array must be at least as long.
		for (int i = 0; i < count; i++) {
			if (AudioItem.Type.of(types[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A playlist holds all of its tracks from the moment it is built, so there is nothing left to
	 * load before two playlists are compared.
	 */
	public static void ensureLoaded() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	/** Null when there is no track at the index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/**
	 * The first track that is sameAs the item; -1 when none is.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).sameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals lets a null uri match a null uri.
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Not checked: an index out of range makes getCurrentItem return null.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the track that comes next; false when playing should stop instead. A track that
	 * ends by itself plays again in ONE_TRACK mode; after the last track playing stops in OFF mode
	 * and starts again from the first in ALL_TRACKS mode. A manual step always moves on, from the
	 * last track to the first. In SHUFFLE mode the steps follow the shuffled order.
	 */
	public boolean advance(AdvanceMode mode) {
		// Example with 3 tracks, SEQUENTIAL, current index 2: AUTOMATIC in OFF mode returns false
		// and keeps index 2; in ALL_TRACKS mode or MANUAL it moves to 0.
		boolean automatic = (mode == AdvanceMode.AUTOMATIC);
		if (items.isEmpty()) {
			return false;
		}
		// Without a valid current track ONE_TRACK does not repeat; the step below picks a track.
		if (automatic && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
			return true;
		}
		// In SHUFFLE mode an index missing from the order gives -1, so the step lands on the first
		// shuffled track.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (automatic && (repeatMode == RepeatMode.OFF)) {
				// The current track stays the last one.
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves to the track before the current one, from the first to the last. */
	public void previous() {
		if (!items.isEmpty()) {
			int position = positionOf(currentIndex);
			// Ignores the repeat mode. Example with 3 tracks: position 0 gives position 2,
			// position 2 gives 1.
			currentIndex = indexAt(((position <= 0) ? items.size() : position) - 1);
		}
	}

	/**
	 * Makes a new random order. The current track is put first in it, so that in OFF mode every
	 * other track still plays once after it.
	 */
	public void shuffle() {
		order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			// Example: order [2, 0, 1] with current index 0 becomes [0, 2, 1]. With no tracks the
			// order is empty and no swap is made.
			Collections.swap(order, 0, order.indexOf(currentIndex));
		}
	}

	/** True when both play the tracks in the same shuffled order, or neither was shuffled. */
	public boolean hasSameShuffle(Playlist other) {
		// Compares the orders' contents, not the list objects.
		return (order == null) ? (other.order == null) : order.equals(other.order);
	}

	public boolean isSamePlaylist(Playlist other) {
		// Only the id counts; matches also compares the tracks.
		return (other != null) && TextUtils.equals(id, other.id);
	}

	/** The same playlist with the same tracks in the same order. */
	public boolean matches(Playlist other) {
		// The repeat mode, shuffle mode and current track are not compared.
		if (!isSamePlaylist(other) || (other.items.size() != items.size())) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).sameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Where the track is in playing order: its index, or its place in the shuffled order. */
	private int positionOf(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return index;
		}
		// The order is made the first time shuffled play needs it, so turning shuffleMode on needs
		// no separate shuffle call.
		if (order == null) {
			shuffle();
		}
		return order.indexOf(index);
	}

	private int indexAt(int position) {
		// In SHUFFLE mode this relies on positionOf having run first, which makes the order when
		// it is null.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(position) : position;
	}

	/**
	 * The state of a store's or an expander's work. The manager cancels it from the main thread
	 * while the work runs on its worker thread; a cancel is never overwritten.
	 */
	static class Job {
		/**
		 * Volatile, so the worker sees a cancel made on the main thread at its next check.
		 */
		public volatile StoreState state = StoreState.PENDING;

		void start() {
			// Only PENDING becomes RUNNING, so a job cancelled before it starts stays cancelled.
			if (state == StoreState.PENDING) {
				state = StoreState.RUNNING;
			}
		}

		void finish() {
			// Only RUNNING becomes FINISHED, so a cancel or failure during the work is kept.
			if (state == StoreState.RUNNING) {
				state = StoreState.FINISHED;
			}
		}

		public void cancel() {
			// Replaces any state, FINISHED included.
			state = StoreState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == StoreState.FAILED;
		}

		public boolean isPending() {
			return state == StoreState.PENDING;
		}

		public boolean isRunning() {
			return state == StoreState.RUNNING;
		}
	}

	/** Reads the whole stream as UTF-8 text, and closes it. */
	static String readText(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		try {
			Reader reader = new InputStreamReader(in, "UTF-8");
			char[] buffer = new char[4096];
			for (int n; (n = reader.read(buffer)) != -1; ) {
				text.append(buffer, 0, n);
			}
		} finally {
			// Closed even when reading fails.
			in.close();
		}
		return text.toString();
	}

	/**
	 * Builds a playlist from its tracks: a fixed one from the resource arrays at once (setTracks),
	 * and an expandable one on the playlist manager's worker thread (expand), which reads each
	 * playlist entry into its tracks. The manager may cancel it from the main thread meanwhile.
	 */
	public static class PlaylistExpander extends Job {
		/**
		 * Kept from the last expander made with a Context; the manager's expander has none, and
		 * reads asset playlists with it. The screens make one before every expansion.
		 */
		private static Context appContext;

		public String playlistId;
		public String name;
		public String baseUrl;
		public String album;
		public String artist;
		public String artwork;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The screen that shows the playlist. */
		public String activityClassName;
		private final List<AudioItem> tracks = new ArrayList<>();

		public PlaylistExpander(Context context) {
			// The application context, so keeping it in a static field holds no activity alive.
			appContext = context.getApplicationContext();
		}

		/**
		 * This constructor leaves appContext as it is, so expanding asset playlists needs an
		 * expander made earlier with a Context.
		 */
		public PlaylistExpander(String id, String name) {
			playlistId = id;
			this.name = name;
		}

		/** A fixed playlist has no playlist entries, so expanding it only adds its tracks. */
		public PlaylistExpander setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			// Each of the four arrays must be at least as long as the files array, since all are
			// read by its index.
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * Adds the tracks: each playlist entry is replaced by the tracks of its M3U file (an asset,
		 * or a web URL), and other entries are added as they are. If an entry cannot be read, build
		 * returns null rather than a playlist with tracks missing.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// start does nothing unless PENDING, so after an early cancel the loop runs zero times
			// and the state stays CANCELLED.
			start();
			try {
				// A cancel stops between entries; tracks already added stay.
				for (int i = 0; (i < files.length) && !isCancelled(); i++) {
					AudioItem.Type type = AudioItem.Type.of(types[i]);
					if (type == AudioItem.Type.PLAYLIST) {
						// Every track of the file gets the entry's description; the entry's title
						// is not used.
						addM3uTracks(files[i], descriptions[i]);
					} else {
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, type));
					}
				}
				finish();
			} catch (IOException e) {
				e.printStackTrace();
				// Set directly, so build returns null.
				state = StoreState.FAILED;
			}
			return this;
		}

		/**
		 * A track's title is the one of its #EXTINF line, else its file name. The names in the file
		 * are relative to the file's own folder or URL. A length of -1 marks a live stream.
		 */
		private void addM3uTracks(String file, String description) throws IOException {
			// A name containing :// is fetched as a URL; any other is an asset path, read with
			// appContext.
			String text = readText(file.contains("://") ? new URL(file).openStream() : appContext.getAssets().open(file));
			// Everything up to the last slash: "m/list.m3u" gives "m/", and a name with no slash
			// gives no prefix.
			String base = file.substring(0, file.lastIndexOf('/') + 1);
			String title = null;
			boolean live = false;
			// trim also drops the carriage return that CRLF line ends leave.
			for (String line : text.split("\n")) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// "#EXTINF:-1,Radio" gives title Radio and a live track; "#EXTINF:123,Song"
					// gives Song, not live.
					live = line.startsWith("#EXTINF:-");
					// Without a comma there is no title, so the file name is used.
					title = (comma < 0) ? null : line.substring(comma + 1).trim();
				} else if ((line.length() > 0) && !line.startsWith("#")) {
					String uri = line.contains("://") ? line : base + line;
					// Example: "a/b.mp3" with no #EXTINF title is titled "b.mp3".
					tracks.add(new AudioItem(uri, (title != null) ? title : uri.substring(uri.lastIndexOf('/') + 1),
							description, null, null, null, live ? AudioItem.Type.LIVE : AudioItem.Type.AUDIO));
					// Reset so an #EXTINF line applies only to the next track line.
					title = null;
					live = false;
				}
			}
		}

		/** Also builds a playlist with no tracks: the screens hand one to the manager to expand. */
		public Playlist build() {
			// A cancelled expander still builds, with the tracks read before the cancel.
			return hasFailed() ? null : new Playlist(this);
		}
	}

	/**
	 * Saves a playlist as JSON with the time of saving in the app's files, and loads it back. The
	 * manager sets state to CANCELLED from the main thread to cancel a load.
	 */
	public static class PlaylistStore extends Job {
		public enum StoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/** When the playlist was saved, in milliseconds since 1970. */
		public long timestamp;
		/**
		 * Set only by the saving constructor; save needs it.
		 */
		private Playlist playlist;
		private JSONObject saved;
		/**
		 * Never cleared, so each load adds to the items of any earlier load.
		 */
		private final List<AudioItem> savedItems = new ArrayList<>();

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads a saved playlist. It is built only by createPlaylist, so the caller can look at the
		 * timestamp first. FileNotFoundException when none was saved; IOException when the file
		 * cannot be read or holds no saved playlist.
		 */
		public void load(Context context, String fileName) throws IOException {
			start();
			try {
				saved = new JSONObject(readText(context.openFileInput(fileName)));
				// A missing timestamp or items key throws JSONException, which load turns into an
				// IOException.
				timestamp = saved.getLong("timestamp");
				JSONArray items = saved.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					// A type name not in AudioItem.Type makes valueOf throw
					// IllegalArgumentException out of load.
					savedItems.add(new AudioItem(item.getString("uri"), text(item, "title"), text(item, "description"),
							text(item, "artist"), text(item, "album"), text(item, "year"),
							AudioItem.Type.valueOf(item.getString("type"))));
				}
			} catch (IOException | JSONException e) {
				// failed marks FAILED before the throw, so finish is never reached.
				throw failed(e);
			}
			finish();
		}

		/**
		 * Call only after a successful load, since saved is null before. Repeat and shuffle modes
		 * are not saved, so they come back as OFF and SEQUENTIAL.
		 */
		public Playlist createPlaylist(Context context) {
			// The Context constructor also sets appContext.
			PlaylistExpander expander = new PlaylistExpander(context);
			expander.playlistId = text(saved, "id");
			expander.name = text(saved, "name");
			expander.baseUrl = text(saved, "baseUrl");
			expander.album = text(saved, "album");
			expander.artist = text(saved, "artist");
			expander.artwork = text(saved, "artwork");
			expander.tracks.addAll(savedItems);
			return expander.build();
		}

		public void save(Context context, String fileName) throws IOException {
			start();
			try {
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("type", item.type.name()));
				}
				// Stored in the file, and read back by load.
				timestamp = System.currentTimeMillis();
				String json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("name", playlist.name).put("baseUrl", playlist.baseUrl).put("album", playlist.album)
						.put("artist", playlist.artist).put("artwork", playlist.artwork).put("items", items).toString();
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (IOException | JSONException e) {
				throw failed(e);
			}
			finish();
		}

		private IOException failed(Exception e) {
			state = StoreState.FAILED;
			// An IOException is passed on as it is; a JSONException is wrapped.
			return (e instanceof IOException) ? (IOException) e : new IOException(e);
		}

		/** JSON leaves out a null text, so a missing one is read back as null. */
		private static String text(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}
