/*
 * Checks the track info dialog that a context-menu pick in group 6 opens: for ordinary rows, for
 * the live stream against a ShoutcastServer on port 8765, and for a stream whose server is down or
 * silent. The helpers open a screen and wait for its rows, pick a row's info item, then wait for
 * the dialog with a title_text view, which the progress dialog lacks. Other tests run
 * RemoteTrackInfoTask directly through a listener and check ShoutcastInfoTask.parse on status
 * lines. Each test gets a fresh AppHost, and tearDown stops any server a test started, so the port
 * is free for the next test.
 */
package com.sellerex.adzanmp3;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The track info dialog of the screens' context menu (group 6), with the SHOUTcast stand-in as the
 * live stream's server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The expected dialog texts join their lines with the platform line separator.
	 */
	private static final String EOL = System.getProperty("line.separator");
	private AppHost host;
	private ShoutcastServer shoutcast;

	@Before
	public void setUp() {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		if (shoutcast != null) {
			shoutcast.stop();
		}
	}

	@Test
	public void assetTrackShowsItsTitleAndDescription() {
		Dialog dialog = trackInfo(open(Audio114846.class, 3), 0);
		assertEquals("Adzan Subuh", text(dialog, R.id.title_text));
		assertEquals("The dawn call to prayer", text(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void expandedPlaylistAssetTrackShowsItsTitle() {
		Dialog dialog = trackInfo(open(Audio114852.class, 2), 1);
		assertEquals("Takbir", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void liveStreamShowsTheStandInsState() throws Exception {
		shoutcast = ShoutcastServer.start(ShoutcastServer.PORT);
		// One listener on the stream; the stand-in counts it once its answer has begun.
		try (InputStream listener = new URL("http://127.0.0.1:8765/stream").openStream()) {
			// read() returns only after the response has begun, and the server adds a listener
			// before it sends its headers, so by now the status already counts this one.
			assertTrue(listener.read() >= 0);
			Dialog dialog = trackInfo(open(Audio114846.class, 3), 2);
			assertEquals("Adzan Radio" + EOL + EOL + ShoutcastServer.SONG_TITLE, text(dialog, R.id.title_text));
			// The bitrate is 8000 bytes a second times 8 over 1000, that is 64, and one address
			// gives one unique listener.
			assertEquals("Status: online" + EOL + "Listeners: 1 (1 unique)" + EOL + "Peak listeners: 1" + EOL
					+ "Max listeners: " + ShoutcastServer.MAX_LISTENERS + EOL + "Bitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
			assertEquals("A live stream of calls to prayer", text(dialog, R.id.description_text));
		}
	}

	@Test
	public void unreachableStreamOpensEmptyAndIsNotAskedAgain() throws Exception {
		// No server is running yet, so the task's request to port 8765 fails.
		Audio114846 activity = open(Audio114846.class, 3);
		Dialog dialog = trackInfo(activity, 2);
		assertEquals("Adzan Radio", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		dialog.dismiss();
		// Now the server answers, but the stream that failed is not asked again.
		shoutcast = ShoutcastServer.start(ShoutcastServer.PORT);
		dialog = trackInfo(activity, 2);
		assertEquals("Adzan Radio", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void cancellingTheProgressDialogStopsTheTask() throws Exception {
		Audio114846 activity = open(Audio114846.class, 3);
		// A server that takes the request and never answers keeps the task running.
		ServerSocket silent = new ServerSocket(ShoutcastServer.PORT);
		// accept() gives up after 10 seconds, so a task that never connects fails the test instead
		// of hanging it.
		silent.setSoTimeout(10000);
		select(activity, 2);
		// Kept before the cancel, because the cancel clears activity.infoTask.
		TrackInfoTask task = activity.infoTask;
		// Waiting for the connection makes sure the task is mid-request when the progress dialog
		// is cancelled.
		Socket request = silent.accept();
		ShadowDialog.getLatestDialog().cancel();
		host.idle();
		assertNull(activity.infoTask);
		// The server goes away first, so the client's one retry of the request fails as well.
		silent.close();
		request.close();
		// The cancelled task keeps running until its blocked read ends, so the test waits for it
		// to finish before checking what it left behind.
		assertTrue(host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));
		host.settle();
		// Neither the info dialog nor the failure path: the stream is not marked as failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(activity.lastBad7Html);
	}

	@Test
	public void remoteFileIsReadUntilItEndsOrTheTaskIsCancelled() throws Exception {
		shoutcast = ShoutcastServer.start(ShoutcastServer.PORT);
		List<Object> results = new ArrayList<>();
		TrackInfoListener listener = new TrackInfoListener() {
			@Override
			public void onTrackInfoReceived(StreamInfo info) {
				results.add(info);
			}

			@Override
			public void onError(String errorMessage) {
				results.add(errorMessage);
			}
		};
		// A status page that ends is read whole and reported as the shared StreamInfo.empty()
		// instance, which is compared by identity.
		new RemoteTrackInfoTask(listener).execute("http://127.0.0.1:8765/7.html");
		assertTrue(host.await(() -> results.size() == 1, 10000));
		assertTrue(results.get(0) == StreamInfo.empty());
		// No context matches /missing.mp3, so the server answers 404 and the listener gets an
		// error message.
		new RemoteTrackInfoTask(listener).execute("http://127.0.0.1:8765/missing.mp3");
		assertTrue(host.await(() -> results.size() == 2, 10000));
		assertTrue(results.get(1) instanceof String);
		// The stream never ends: only the cancel stops the reading.
		RemoteTrackInfoTask endless = new RemoteTrackInfoTask(listener);
		endless.execute("http://127.0.0.1:8765/stream");
		assertTrue(host.await(() -> listeners() == 1, 10000));
		endless.cancel(true);
		assertTrue(host.await(() -> endless.getStatus() == AsyncTask.Status.FINISHED, 10000));
		// The count falls back to 0 only after the server's stream handler sees the connection
		// closed.
		assertTrue(host.await(() -> listeners() == 0, 10000));
		// The cancelled task reported neither a result nor an error.
		assertEquals(2, results.size());
	}

	@Test
	public void statusLineParsing() {
		// The fields are taken from the body in order, and the song title keeps everything after
		// the sixth comma, commas included.
		StreamInfo info = ShoutcastInfoTask.parse("<HTML><BODY>3,0,7,50,2,128,Artist, Song, Part 2</BODY></HTML>");
		assertEquals("Artist, Song, Part 2", info.getTitle());
		assertEquals(3, info.currentListeners);
		assertEquals(0, info.sourceConnected);
		assertEquals(7, info.peakListeners);
		assertEquals(50, info.maxListeners);
		assertEquals(2, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		// One has no body element, one has only six fields and one has a non-numeric peak count;
		// each must throw.
		for (String bad : new String[]{"3,1,7,50,2,128,Song", "<body>3,1,7,50,2,Song</body>", "<body>3,1,x,50,2,128,Song</body>"}) {
			try {
				ShoutcastInfoTask.parse(bad);
				fail(bad);
			} catch (RuntimeException expected) {
				// The task hands this to onError.
			}
		}
	}

	private static int listeners() {
		try (Scanner page = new Scanner(new URL("http://127.0.0.1:8765/7.html").openStream(), "UTF-8")) {
			// The \\A delimiter makes next() return the whole page, and an IOException becomes an
			// AssertionError so that the await conditions can call this.
			return ShoutcastInfoTask.parse(page.useDelimiter("\\A").next()).currentListeners;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private <A extends Activity> A open(Class<A> screen, int tracks) {
		A activity = Robolectric.buildActivity(screen).setup().get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Waits until the list has an adapter with exactly the given count of rows, 3 on
		// Audio114846 and 2 on Audio114852 here.
		assertTrue(host.await(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() == tracks), 10000));
		return activity;
	}

	private static void select(Activity activity, int track) {
		// The item id is the row's position, and group 6 picks track info.
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
	}

	/**
	 * Picks the track info item of a row and waits for the info dialog that replaces the progress
	 * dialog.
	 */
	private Dialog trackInfo(Activity activity, int track) {
		select(activity, track);
		assertTrue(host.await(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			return (latest != null) && latest.isShowing() && (latest.findViewById(R.id.title_text) != null);
		}, 10000));
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Fails on a hidden view, so callers read only text that the dialog actually shows.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}
}
