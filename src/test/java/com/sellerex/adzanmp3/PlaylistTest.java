/*
 * Robolectric tests that drive Audio114852_PlaylistManager by starting it with intents and reading
 * the local broadcasts it sends back. setUp registers a receiver that collects every outcome
 * broadcast in `broadcasts`. `send` clears that list, starts one request and waits through AppHost
 * until the named outcome appears. The tests share two things: the manager's static current
 * playlist, which setUp resets, and the JSON file under the app's files directory. The later tests
 * call Playlist directly to check advancing, repeat and shuffle rules and the reading of m3u lists
 * from assets and the web.
 */
package com.sellerex.adzanmp3;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.MenuItem;

import com.sellerex.adzanmp3.Playlist.AdvanceMode;
import com.sellerex.adzanmp3.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saved playlists and expansion, through the real Audio114852_PlaylistManager and the expandable
 * screen, whose one track is the asset adzan.m3u (Adzan Isya, Takbir); then the model's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Actions and broadcasts are built as PREFIX plus "action." or "broadcast." plus a name.
	 * Extras use EXTRA, which has no Audio114852 segment, so the two prefixes cannot be swapped.
	 */
	private static final String PREFIX = "com.sellerex.adzanmp3.Audio114852.PlaylistManager.";
	private static final String EXTRA = "com.sellerex.adzanmp3.PlaylistManager.extra.";
	/**
	 * Sent as the FILENAME extra of every request(), so the manager and the tests read and write
	 * the same file.
	 */
	private static final String FILE = "Audio114852_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	/** The manager's broadcasts, as the main thread receives them. */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * The path the manager saves to; tests rewrite its timestamp or delete it to force each load
	 * outcome.
	 */
	private final File file = new File(app.getFilesDir(), FILE);
	private AppHost host;

	@Before
	public void setUp() {
		host = new AppHost();
		// The current playlist is static and outlives a test, so it is cleared here; tests that
		// need one set it themselves.
		Audio114852_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		// All five outcomes are registered; received() tells them apart by action alone.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		// An intent matches only if each of its categories is in the filter, so this lets
		// broadcasts carrying the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@Test
	public void loadReportsAMissingOrBrokenFile() throws IOException {
		// A fresh files directory has no saved file, giving NOT_FOUND. The truncated JSON written
		// next cannot be parsed, giving ERROR_LOADING.
		assertEquals("NOT_FOUND", send(request("LOAD"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		Files.write(file.toPath(), "{\"timestamp\":".getBytes());
		assertEquals("ERROR_LOADING", send(request("LOAD"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadTakesAFreshPlaylistAndTurnsDownAStaleOne() throws Exception {
		// The expand request asks to save afterwards, so PLAYLIST_SAVED means the file now holds
		// the expanded playlist.
		send(expandRequest(), "PLAYLIST_SAVED");
		Playlist saved = Audio114852_PlaylistManager.getCurrentPlaylist();
		// This intent is sent twice: once against the fresh file, and once after its timestamp is
		// aged.
		Intent dayOld = request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		send(dayOld, "PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, Audio114852_PlaylistManager.readStatus(app));
		// A different instance with equal content shows the playlist was read back from the file,
		// not kept.
		assertTrue(Audio114852_PlaylistManager.getCurrentPlaylist() != saved);
		assertTrue(Audio114852_PlaylistManager.getCurrentPlaylist().matches(saved));
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Setting the timestamp two days back puts it past the one-day MAX_AGE, so the same
		// request now reports STALE.
		json.put("timestamp", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
		assertEquals("STALE", send(dayOld, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandReadsTheM3uEntryIntoItsTracksAndSaves() {
		Intent request = expandRequest();
		// The player gets the track-less template first, so the size check below shows expansion
		// reached the player's playlist.
		AudioService player = host.service(AudioService.class);
		player.setPlaylist(Audio114852_PlaylistManager.getCurrentPlaylist());
		send(request, "PLAYLIST_SAVED");
		assertNotNull(received("PLAYLIST_EXPANDED"));
		Playlist expanded = Audio114852_PlaylistManager.getCurrentPlaylist();
		// The id set on the template by expandRequest carries over to the expanded playlist. The
		// single array entry becomes two tracks.
		assertEquals("Audio114852/playlist_1", expanded.id);
		assertEquals(2, expanded.size());
		// The player that held the playlist has its tracks.
		assertEquals(2, player.getPlaylist().size());
		assertEquals("Adzan Isya", expanded.getItem(0).title);
		assertEquals("takbir.wav", expanded.getUri(1));
		assertTrue(expanded.getItem(1).isAsset());
		assertEquals("Calls to prayer", expanded.getItem(1).description);
		assertTrue(file.exists());
	}

	@Test
	public void theFixedScreensManagerHandsThePlayerTheExpandedTracks() {
		// This manager holds its playlist through setPlaylist/getPlaylist. It starts from the same
		// kind of empty template.
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		template.playlistId = "Audio114846/playlist_1";
		Audio114846_PlaylistManager.setPlaylist(template.build());
		AudioService player = host.service(AudioService.class);
		player.setPlaylist(Audio114846_PlaylistManager.getPlaylist());
		// Only the action prefix is Audio114846-specific; the extras share the EXTRA prefix.
		app.startService(new Intent("com.sellerex.adzanmp3.Audio114846.PlaylistManager.action.EXPAND", null, app, Audio114846_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio114846_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio114846_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio114846_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio114846_track_types));
		// No broadcast is awaited here; the test polls the player until its playlist reaches three
		// tracks.
		assertTrue(host.await(() -> player.getPlaylist().size() == 3, 5000));
		assertEquals("Adzan Radio", player.getPlaylist().getItem(2).title);
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsAnError() throws IOException {
		// Two tracks whose file, title and description are each "track i.wav", with type "audio".
		Playlist playlist = tracks(2);
		Audio114852_PlaylistManager.setCurrentPlaylist(playlist);
		send(request("SAVE"), "PLAYLIST_SAVED");
		// The file is read back through PlaylistStore, apart from the manager, to check what was
		// actually written.
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(app, FILE);
		Playlist loaded = store.createPlaylist(app);
		assertTrue(loaded.matches(playlist));
		assertEquals("track 1.wav", loaded.getItem(1).description);
		assertEquals(AudioItem.Type.AUDIO, loaded.getItem(1).type);
		// An empty FILENAME replaces FILE. The failure arrives as ERROR, not as PLAYLIST_SAVED.
		Intent noName = request("SAVE").putExtra(EXTRA + "FILENAME", "");
		assertEquals("ERROR_SAVING", send(noName, "ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelTurnsDownTheWorkThatFollows() {
		// The cancel is started without send() because no broadcast is awaited for it. The next
		// LOAD is then refused with CANCELLED_LOADING.
		app.startService(request("CANCEL"));
		host.deliver();
		assertEquals("CANCELLED_LOADING", send(request("LOAD"), "ERROR").getStringExtra(EXTRA + "STATUS"));
		// An expander cancelled before it starts stays cancelled and reads nothing.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		expander.cancel();
		// The type "playlist" marks the single entry as an m3u to be read. The null title and
		// description slots are left for the list to fill.
		expander.expand(new String[] {"adzan.m3u"}, new String[1], new String[1], new String[] {"playlist"});
		assertTrue(expander.isCancelled());
		assertEquals(0, expander.build().size());
	}

	@Test
	public void expandableScreenExpandsOnFirstStartThenLoadsTheSavedPlaylist() {
		// The first open finds no file (NOT_FOUND), so the screen expands and saves on its own.
		open();
		assertEquals("NOT_FOUND", received("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertTrue(host.await(() -> received("PLAYLIST_SAVED") != null, 5000));
		assertTrue(file.exists());
		// Cleared so the second open's broadcasts are judged alone: a load, and no expansion.
		broadcasts.clear();
		ActivityController<Audio114852> later = open();
		assertNotNull(received("PLAYLIST_LOADED"));
		assertNull(received("PLAYLIST_EXPANDED"));
		// Leaving the screen saves the playlist again.
		assertTrue(host.await(() -> received("PLAYLIST_SAVED") != null, 5000));
		// The file is deleted before pause/stop, so its reappearance can only come from the save
		// on leaving.
		assertTrue(file.delete());
		later.pause().stop();
		assertTrue(host.await(file::exists, 5000));
	}

	@Test
	public void refreshShowsTheSpinnerWhileThePlaylistIsExpandedAgain() {
		Audio114852 activity = open().get();
		assertTrue(host.await(() -> received("PLAYLIST_SAVED") != null, 5000));
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		broadcasts.clear();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		// The refresh item carries an action view, the spinner, only while expansion runs; it is
		// removed once PLAYLIST_EXPANDED arrives.
		assertNotNull(refresh.getActionView());
		assertTrue(host.await(() -> received("PLAYLIST_EXPANDED") != null, 5000));
		assertNull(refresh.getActionView());
		assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void advanceFollowsTheRepeatMode() {
		// Index 2 is the last of three tracks. With the default repeat mode, AUTOMATIC stops at
		// the end and returns false, while MANUAL wraps to 0.
		Playlist playlist = tracks(3);
		playlist.setCurrentIndex(2);
		assertFalse(playlist.advance(AdvanceMode.AUTOMATIC));
		assertTrue(playlist.advance(AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		// ONE_TRACK keeps an automatic advance on the same track, 0 to 0, but a manual advance
		// still moves on, 0 to 1.
		playlist.repeatMode = RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.advance(AdvanceMode.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
		// ALL_TRACKS wraps 2 to 0 automatically, and previous() wraps back from 0 to 2.
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		assertTrue(playlist.advance(AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryOtherTrackOnceThenStops() {
		Playlist playlist = tracks(6);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(3);
		Set<Integer> played = new HashSet<>();
		// Set.add returns false on a repeat, so any track played twice fails. The loop ends when
		// advance returns false.
		while (playlist.advance(AdvanceMode.AUTOMATIC)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		// Six tracks starting at 3: the other five are each played once and the start is never
		// revisited.
		assertEquals(5, played.size());
		assertFalse(played.contains(3));
	}

	@Test
	public void expandReadsAWebM3uAndFailsOnAMissingOne() throws IOException {
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/radio/list.m3u", exchange -> {
			// The first entry is relative and titled by #EXTINF:-1. The second is absolute and has
			// no #EXTINF line.
			byte[] body = "#EXTM3U\n#EXTINF:-1,Radio\nlive\nhttp://127.0.0.1/other.mp3\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio/list.m3u";
			Playlist playlist = new Playlist.PlaylistExpander("id", "name")
					.expand(new String[] {url}, new String[1], new String[1], new String[] {"playlist"}).build();
			// The relative "live" is resolved against the list's own URL, replacing list.m3u. The
			// untitled entry falls back to its file name.
			assertEquals(url.replace("list.m3u", "live"), playlist.getUri(0));
			assertTrue(playlist.getItem(0).type.isLiveStream());
			assertEquals("other.mp3", playlist.getItem(1).title);
			assertTrue(playlist.getItem(1).isCacheable());
		} finally {
			// Stopped in finally so a failed assertion does not leave the port bound.
			server.stop(0);
		}
		// The manager's expander reads assets with the Context of the last one a screen made.
		new Playlist.PlaylistExpander(app);
		// A missing asset makes build() return null, unlike the cancelled expander above, which
		// built an empty playlist.
		assertNull(new Playlist.PlaylistExpander("id", "name")
				.expand(new String[] {"missing.m3u"}, new String[1], new String[1], new String[] {"playlist"}).build());
	}

	/** Starts the expandable screen and waits for its rows. */
	private ActivityController<Audio114852> open() {
		// setup() runs the activity through create, start and resume. Its rows arrive later from
		// the manager, hence the wait for two items.
		ActivityController<Audio114852> controller = Robolectric.buildActivity(Audio114852.class).setup();
		RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
		assertTrue(host.await(() -> (recycler.getAdapter() != null) && (recycler.getAdapter().getItemCount() == 2), 5000));
		return controller;
	}

	/**
	 * The component is explicit, and the FILENAME set here can be overridden by a later putExtra,
	 * as the save test does with "".
	 */
	private Intent request(String action) {
		return new Intent(PREFIX + "action." + action, null, app, Audio114852_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE);
	}

	/** An expansion of the screen's arrays, from a track-less template as the screen makes it. */
	private Intent expandRequest() {
		// A track-less template that becomes the current playlist; its id survives expansion.
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		template.playlistId = "Audio114852/playlist_1";
		Audio114852_PlaylistManager.setCurrentPlaylist(template.build());
		return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio114852_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio114852_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio114852_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio114852_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Sends the manager a request and waits for the broadcast that ends it. */
	private Intent send(Intent request, String outcome) {
		// Clearing first stops an outcome from an earlier request from satisfying this wait.
		broadcasts.clear();
		app.startService(request);
		assertTrue(host.await(() -> received(outcome) != null, 5000));
		return received(outcome);
	}

	/**
	 * Returns the first broadcast with the matching action in arrival order, or null if none has
	 * come.
	 */
	private Intent received(String name) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(PREFIX + "broadcast." + name)) {
				return intent;
			}
		}
		return null;
	}

	private static Playlist tracks(int count) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "track " + i + ".wav";
			types[i] = "audio";
		}
		// One array serves as files, titles and descriptions, so track i has all three as "track
		// i.wav".
		return new Playlist.PlaylistExpander("id", "name").expand(files, files, files, types).build();
	}
}
