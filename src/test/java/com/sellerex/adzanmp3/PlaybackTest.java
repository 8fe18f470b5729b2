/*
 * Opens the app's screens with Robolectric, plays through the real AudioService that AppHost
 * creates, and checks titles, times, buttons, the marked row, saved preferences and toasts. Each
 * action (click, tapRow, elapse) ends with host.settle, which delivers started intents and runs
 * the main looper until both stay quiet for 200 ms, so each assertion sees the screen after the
 * service has answered. elapse moves the looper's clock with idleFor, which plays the simulated
 * media forward. lastPlayer keeps the newest simulated MediaPlayer so that a test can make it
 * fail.
 */
package com.sellerex.adzanmp3;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music controls of both screens driven through the real activities and the real AudioService;
 * Robolectric's simulated MediaPlayer plays the assets for their real lengths (Subuh 2 s, Maghrib
 * 3 s; the live stream gets 1 s). The main looper's clock is moved by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;
	private AudioService service;
	private MediaPlayer lastPlayer;

	@Before
	public void setUp() {
		host = new AppHost();
		service = host.service(AudioService.class);
		// Each new simulated player is kept, so the last one created is the one now playing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
	}

	@Test
	public void tappingARowOrPlayPlaysTheTrack() {
		Audio114846 fixed = open(Audio114846.class);
		tapRow(fixed, 1);
		assertEquals("Adzan Maghrib", text(fixed, R.id.track_title));
		// Maghrib's 3000 ms formatted as minutes and seconds.
		assertEquals("0:03", text(fixed, R.id.time_total));
		assertTrue(service.isPlaying());
		assertShown(fixed, R.id.pause);

		// The second screen is opened while the first one still plays; its play button starts the
		// expandable screen's current track.
		Audio114852 expandable = open(Audio114852.class);
		click(expandable, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(service.getCurrentItem().title, text(expandable, R.id.track_title));
		assertShown(expandable, R.id.pause);
	}

	@Test
	public void pauseBlinksTheTimeAndPlayGoesOnFromThere() {
		Audio114846 activity = open(Audio114846.class);
		tapRow(activity, 1);
		// 1200 ms into the 3 s track.
		elapse(1200);
		click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertShown(activity, R.id.play);
		int pausedAt = service.getCurrentPosition();
		View time = activity.findViewById(R.id.time_current);
		// The paused time blinks: hidden after 500 ms, shown again after another 500 ms.
		elapse(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		elapse(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		click(activity, R.id.play);
		assertTrue(service.isPlaying());
		// At or past the paused position, so play resumed instead of starting over.
		assertTrue(service.getCurrentPosition() >= pausedAt);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void menuStopAndContextStopResetTheControls() {
		Audio114846 fixed = open(Audio114846.class);
		tapRow(fixed, 0);
		elapse(1200);
		assertTrue(shadowOf(fixed).clickMenuItem(R.id.stop));
		host.settle();
		assertReset(fixed);

		Audio114852 expandable = open(Audio114852.class);
		tapRow(expandable, 1);
		// The item with id 1 in group 17 goes straight to onContextItemSelected; the reset checked
		// below is its effect.
		RoboMenuItem stop = new RoboMenuItem(1);
		stop.setGroupId(17);
		expandable.onContextItemSelected(stop);
		host.settle();
		assertReset(expandable);
	}

	@Test
	public void prevAndNextGoThroughTheServiceWhileThisPlaylistPlays() {
		Audio114846 activity = open(Audio114846.class);
		tapRow(activity, 0);
		// While this screen's own playlist plays, next and prev change the service's track and the
		// marked row with it.
		click(activity, R.id.next);
		assertEquals("Adzan Maghrib", text(activity, R.id.track_title));
		assertTrue(service.isPlaying());
		click(activity, R.id.prev);
		assertEquals("Adzan Subuh", text(activity, R.id.track_title));
		assertEquals(0, markedRow(activity));
	}

	@Test
	public void prevAndNextOnlyMoveTheMarkedRowWhileAnotherPlaylistPlays() {
		Audio114852 expandable = open(Audio114852.class);
		click(expandable, R.id.play);
		AudioItem playing = service.getCurrentItem();
		Audio114846 fixed = open(Audio114846.class);
		// Another playlist is playing, so this list marks its first row.
		assertEquals(0, markedRow(fixed));
		click(fixed, R.id.next);
		assertEquals(1, markedRow(fixed));
		click(fixed, R.id.prev);
		assertEquals(0, markedRow(fixed));
		assertTrue(service.isPlaying());
		// The service kept the same item; this screen shows no track as its own.
		assertTrue(AudioItem.areSame(playing, service.getCurrentItem()));
		assertEquals(app.getString(R.string.no_track), text(fixed, R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		Audio114846 activity = open(Audio114846.class);
		tapRow(activity, 1);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The bar's range is the track's length in ms.
		assertEquals(3000, seekBar.getMax());
		// fromUser true makes it count as a drag by the user.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
		host.settle();
		assertEquals(2100, service.getCurrentPosition());
		// 2100 ms is shown as "0:02", since seconds are cut, not rounded.
		assertEquals("0:02", text(activity, R.id.time_current));
		assertEquals(2100, seekBar.getProgress());
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenuCycleAndAreSaved() {
		Audio114852 activity = open(Audio114852.class);
		// Each click moves on: ONE_TRACK, ALL_TRACKS, OFF; OFF also shows a toast.
		click(activity, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
		click(activity, R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
		click(activity, R.id.indicator_repeat);
		assertEquals("OFF", pref("REPEAT_MODE"));
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		click(activity, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
		// A screen opened later takes the saved modes.
		Audio114846 other = open(Audio114846.class);
		tapRow(other, 0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		Audio114852 activity = Robolectric.buildActivity(Audio114852.class,
				new Intent(app, Audio114852.class).putExtra("AutoPlayTrack", 1)).setup().get();
		// The await's result is not checked here; the asserts below fail on their own if nothing
		// plays.
		host.await(() -> service.isPlaying(), 5000);
		host.settle();
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(service.getCurrentItem().title, text(activity, R.id.track_title));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		Audio114846 activity = open(Audio114846.class);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEndedTrackMovesOnByTheRepeatMode() {
		Audio114846 activity = open(Audio114846.class);
		// OFF: Maghrib, then the live stream, then nothing after the last.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		tapRow(activity, 1);
		// 3100 ms passes Maghrib's 3 s, so the live stream comes next; its 1 s ends in 1100 ms and
		// with OFF play stops.
		elapse(3100);
		assertEquals("Adzan Radio", service.getCurrentItem().title);
		assertTrue(service.isStreaming());
		elapse(1100);
		assertTrue(service.isStopped());
		assertEquals("0:00", text(activity, R.id.time_current));

		// ONE_TRACK: Subuh again, from the start.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		tapRow(activity, 0);
		// 2500 ms is past Subuh's 2 s, so with ONE_TRACK it is playing again, under 1000 ms in.
		elapse(2500);
		assertEquals("Adzan Subuh", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() < 1000);

		// ALL_TRACKS: after the last comes the first.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		tapRow(activity, 2);
		// The stream in row 2 is the last track; after its 1 s the first comes back.
		elapse(1100);
		assertEquals("Adzan Subuh", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aSourceThatFailsIsReportedOnTheScreen() {
		// Setting this source on a player throws, so playback of the stream fails at once.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/stream"), new IOException("refused"));
		Audio114846 activity = open(Audio114846.class);
		tapRow(activity, 2);
		assertTrue(service.isStopped());
		assertEquals(app.getString(R.string.unable_to_play, "Adzan Radio"), text(activity, R.id.track_title));

		// A player that fails while playing says so too.
		tapRow(activity, 0);
		// Fails the player while it plays Subuh.
		shadowOf(lastPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		host.settle();
		assertTrue(service.isStopped());
		// After the error no duration is known.
		assertEquals(-1, service.getDuration());
		assertEquals(app.getString(R.string.unable_to_play, "Adzan Subuh"), text(activity, R.id.track_title));
		assertShown(activity, R.id.play);
	}

	@Test
	public void aPlayIntentNamingAnotherPlaylistLoadsItFirst() {
		// The expandable screen's first start saves its expanded playlist.
		open(Audio114852.class);
		// The saved status shows the playlist file exists before its id is used.
		assertTrue(host.await(() -> Audio114852_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED, 5000));
		String savedId = service.getPlaylist().id;
		Audio114846 fixed = open(Audio114846.class);
		tapRow(fixed, 0);

		// As the cache service sends it after a download: the saved playlist's track 1.
		Intent load = Audio114852_PlaylistManager.createLoadIntent(app, "Audio114852_playlist.json");
		// Names a playlist other than the loaded one; the service must run the pending intent to
		// load it before it can play track 1.
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.sellerex.adzanmp3.extra.TRACK_INDEX", 1)
				.putExtra("com.sellerex.adzanmp3.extra.PLAYLIST_ID", savedId)
				.putExtra("com.sellerex.adzanmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)));
		assertTrue(host.await(() -> savedId.equals(service.getPlaylist().id) && service.isPlaying(), 5000));
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(service.getPlaylist().getItem(1).title, service.getNowPlayingText());
	}

	private <A extends Activity> A open(Class<A> screen) {
		A activity = Robolectric.buildActivity(screen).setup().get();
		// The expandable screen gets its rows from the playlist manager's worker thread.
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// Rows may come from a worker thread, so this waits until the adapter has some.
		assertTrue(host.await(() -> (recycler.getAdapter() != null) && (recycler.getAdapter().getItemCount() > 0), 5000));
		host.settle();
		return activity;
	}

	private void elapse(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void tapRow(Activity activity, int row) {
		// Without a layout the recycler has no view holders, and findViewHolderForAdapterPosition
		// finds none.
		layOut(activity);
		((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
		host.settle();
	}

	/** The row the list shows as the current track. */
	private static int markedRow(Activity activity) {
		layOut(activity);
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		for (int i = 0; i < recycler.getChildCount(); i++) {
			View row = recycler.getChildAt(i);
			// Each row's background must be a ColorDrawable; the first row with a non-zero colour
			// is the marked one.
			if (((ColorDrawable) row.getBackground()).getColor() != 0) {
				return recycler.getChildAdapterPosition(row);
			}
		}
		// -1 when no row is marked.
		return -1;
	}

	private static void layOut(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// A fixed 480x800 screen, so row layout is the same in every test.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	private void assertReset(Activity activity) {
		assertTrue(service.isStopped());
		// A stopped player leaves the title empty and the time and bar at zero.
		assertEquals("", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
		assertShown(activity, R.id.play);
		assertFalse(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
	}

	private static void assertShown(Activity activity, int id) {
		assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
	}

	private static String text(Activity activity, int id) {
		return String.valueOf(((TextView) activity.findViewById(id)).getText());
	}

	private String pref(String key) {
		// The mode settings are read as strings from this preferences file.
		return app.getSharedPreferences("com.sellerex.adzanmp3.AudioActivity", 0).getString(key, null);
	}
}
