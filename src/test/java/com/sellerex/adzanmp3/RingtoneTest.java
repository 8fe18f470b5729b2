/*
 * Robolectric tests that open both screens, choose context-menu and options items, and check the
 * results. For set requests they check SetRingtoneService's local broadcasts, collected in
 * `answers`, the files copied into the public external folders, rows in an in-memory media
 * provider and RingtoneManager's defaults. For refusals they check toasts and that no service was
 * started. setUp grants write-settings access, mounts external storage and registers the provider,
 * and single tests take these away to walk the refusal and permission paths. Share tests read the
 * ACTION_SEND intent a screen starts.
 */
package com.sellerex.adzanmp3;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens' ringtone, notification and alarm items through their permission flows into the real
 * SetRingtoneService, and their share items.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Prefix for the service's extras and for its two answer actions.
	 */
	private static final String SERVICE = "com.sellerex.adzanmp3.SetRingtoneService.";
	/**
	 * Used both to deny the permission and as the permission list handed back to
	 * onRequestPermissionsResult.
	 */
	private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered as the "media" provider, so the service's inserts land here and row(uri) reads
	 * them back.
	 */
	private final AppHost.MediaStoreRows mediaStore = new AppHost.MediaStoreRows();
	private final List<Intent> answers = new ArrayList<>();
	private AppHost host;

	@Before
	public void setUp() {
		host = new AppHost();
		// Write-settings access is on by default; the refusal test turns it off.
		canWriteSettings(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowContentResolver.registerProviderInternal("media", mediaStore);
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);
	}

	@Test
	public void settingAnAssetTrackAsEachTypeCopiesItAndMakesItTheDefault() throws IOException {
		// Parallel arrays indexed by i: the sound type, the folder it is copied to, and the
		// MediaStore flag its row must carry.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		for (Activity screen : new Activity[]{open(Audio114846.class), open(Audio114852.class)}) {
			// Context-menu groups 1, 2 and 3 ask for the three types; rows 0 and 1 are asset tracks.
			for (int i = 0; i < 3; i++) {
				// Group i+1 asks for type i, and the row alternates 0, 1, 0 across the three
				// types.
				pick(screen, i + 1, i % 2);
				assertEquals(SERVICE + "RINGTONE_SET", awaitAnswer().getAction());
				// An asset track's uri is the asset name, which is also the copied file's name.
				String name = item(screen, i % 2).uri;
				File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), name);
				// Matching the asset's length shows the whole file was copied.
				assertEquals(app.getAssets().openFd(name).getLength(), file.length());
				// The new default URI must lead to the provider row holding the copied file's
				// path, the track title and the type's flag.
				ContentValues row = mediaStore.row(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
				assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
				assertEquals(item(screen, i % 2).title, row.getAsString(MediaStore.MediaColumns.TITLE));
				assertTrue(row.getAsBoolean(flags[i]));
			}
		}
	}

	@Test
	public void refusalsShowTheirToastsAndStartNothing() {
		// Row 2 of the fixed screen is the live stream played in the share test; group 2 asks for
		// a notification sound, which is refused.
		pick(open(Audio114846.class), 2, 2);
		assertRefused(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)));

		Audio114852 expandable = open(Audio114852.class);
		// With phone type NONE, a ringtone request (group 1) is refused. Removing storage next
		// refuses the alarm (group 3).
		shadowOf(expandable.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		pick(expandable, 1, 0);
		assertRefused(app.getString(R.string.unable_to_set_ringtone_on_wifi));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pick(expandable, 3, 0);
		assertRefused(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)));
	}

	@Test
	public void refusingWriteSettingsOrStorageSetsNothing() {
		// Without write-settings access, the explanation's OK opens the system screen (request 50);
		// coming back still without it drops the request.
		canWriteSettings(false);
		Audio114846 fixed = open(Audio114846.class);
		pick(fixed, 1, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's work finish so the settings screen has been started.
		host.idle();
		ShadowActivity.IntentForResult settings = shadowOf(fixed).getNextStartedActivityForResult();
		assertEquals(50, settings.requestCode);
		// Coming back cancelled, with access still off, starts no service.
		shadowOf(fixed).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(app).peekNextStartedService());

		// Without the storage permission the system asks; a refusal drops the request.
		canWriteSettings(true);
		shadowOf(app).denyPermissions(STORAGE);
		Audio114852 expandable = open(Audio114852.class);
		pick(expandable, 2, 0);
		// The storage request code equals the menu group, 2 for notification, unlike the
		// write-settings request's 50.
		assertEquals(2, shadowOf(expandable).getLastRequestedPermission().requestCode);
		expandable.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(app).peekNextStartedService());
		// Both defaults stay null, so nothing was set by the denied request.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		// The same flow granted goes on to set the sound; request 3 is the alarm.
		pick(fixed, 3, 0);
		assertEquals(3, shadowOf(fixed).getLastRequestedPermission().requestCode);
		fixed.onRequestPermissionsResult(3, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(SERVICE + "RINGTONE_SET", awaitAnswer().getAction());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void shareSendsThePlayingTrackTheSelectedRowOrTheCurrentTrack() {
		// With nothing playing, the menu's share describes the current track.
		Audio114846 fixed = open(Audio114846.class);
		// Nothing is playing, so share describes the current track, Adzan Subuh.
		shadowOf(fixed).clickMenuItem(R.id.share);
		assertEquals("Listening to Adzan Subuh", sharedText());

		Audio114852 expandable = open(Audio114852.class);
		// Group 4 is share; it describes the selected row 1.
		pick(expandable, 4, 1);
		assertEquals("Listening to " + item(expandable, 1).title, sharedText());

		// A playing web stream adds its address after the title.
		View root = fixed.getWindow().getDecorView();
		// Giving the window a size lays out the RecyclerView, so row 2 has a view holder to click.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		((RecyclerView) fixed.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
		// Lets playback of the clicked web stream start before sharing.
		host.settle();
		shadowOf(fixed).clickMenuItem(R.id.share);
		assertEquals("Listening to Adzan Radio http://127.0.0.1:8765/stream", sharedText());
	}

	@Test
	public void aWebTrackIsDownloadedAndAMissingOneReportsAnError() throws IOException {
		// Seven bytes, so the copied file's length shows the download was complete.
		byte[] tone = {'R', 'I', 'F', 'F', 1, 2, 3};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", exchange -> {
			exchange.sendResponseHeaders(200, tone.length);
			exchange.getResponseBody().write(tone);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			setWebTrack(base + "/tone.wav");
			assertEquals(SERVICE + "RINGTONE_SET", awaitAnswer().getAction());
			// The file is named after the URL's last path segment.
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.wav");
			assertEquals(tone.length, file.length());
			Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
			assertEquals(file.getAbsolutePath(), mediaStore.row(chosen).getAsString(MediaStore.MediaColumns.DATA));

			// A file the server does not have is reported, and the default stays.
			setWebTrack(base + "/gone.wav");
			Intent answer = awaitAnswer();
			assertEquals(SERVICE + "ERROR", answer.getAction());
			assertTrue(answer.getStringExtra(SERVICE + "ERROR_MESSAGE").contains("gone.wav"));
			// The earlier default is unchanged after the failure.
			assertEquals(chosen, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		} finally {
			server.stop(0);
		}
	}

	/** No screen offers a downloadable track, so the intent is the one the screens send. */
	private void setWebTrack(String url) {
		// Type AUDIO with an http URI, sent as a notification request, as a screen would send it.
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(url, "Tone", null, null, null, null, AudioItem.Type.AUDIO))
				.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
	}

	private <A extends Activity> A open(Class<A> screen) {
		A activity = Robolectric.buildActivity(screen).setup().get();
		// The expandable screen gets its rows from the playlist manager's worker thread.
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// Waits for more than one row, then settles so menus and lists are ready before picking.
		assertTrue(host.await(() -> (recycler.getAdapter() != null) && (recycler.getAdapter().getItemCount() > 1), 5000));
		host.settle();
		return activity;
	}

	/** The user's switch for "modify system settings", which Settings.System.canWrite reads. */
	private void canWriteSettings(boolean allowed) {
		// ALLOWED grants access; ERRORED stands for the user turning it off.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static AudioItem item(Activity activity, int row) {
		return (AudioItem) ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
	}

	/** A context-menu choice: the group is the action, the item id the row. */
	private static void pick(Activity activity, int group, int row) {
		// RoboMenuItem's id is the row and its group the action, matching how the screens read a
		// choice.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	private Intent awaitAnswer() {
		assertTrue(host.await(() -> !answers.isEmpty(), 5000));
		// Answers are taken in arrival order and removed, so each one is checked once.
		return answers.remove(0);
	}

	private void assertRefused(String toast) {
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// A refusal must also leave no service started.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	private String sharedText() {
		// Taking the next started activity consumes it, so each share reads its own ACTION_SEND.
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
