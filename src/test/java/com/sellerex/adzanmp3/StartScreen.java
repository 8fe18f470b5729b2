/*
 * Drives one screen, chosen by system properties, through Robolectric and after each step prints
 * its state and saves a 480 by 800 picture of it. start() brings up a ShoutcastServer on port
 * 8765, grants settings access, mounts storage and registers a media provider before building the
 * activity. It then applies the optional row tap, context-menu pick and options-menu pick in that
 * order, each on top of the state the earlier one left. show() lays the window out, prints what it
 * finds and draws the PNG.
 */
package com.sellerex.adzanmp3;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start: opens one screen (-Dscreen=Audio114846 or Audio114852) in Robolectric with
 * the real services behind it, prints what it shows and saves a picture of it as
 * target/SCREEN.png. -Dtrack=N then taps row N, -Dcontext=GROUP:N picks a row's context-menu item
 * (group 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share) and -Doption=ID an
 * options-menu item (share, refresh, stop, goto_current_track, ...), each showing the screen again
 * with the toast, dialog or shared text that came of it. The device has granted the app storage
 * and system-settings access.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	/**
	 * Static so that start() can register it as the media provider and show() can look up the rows
	 * that the default sound URIs point at.
	 */
	private static final AppHost.MediaStoreRows mediaStore = new AppHost.MediaStoreRows();

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio114846");
		// Started before the try so that the finally can stop it, which frees port 8765 even when
		// a step throws.
		ShoutcastServer shoutcast = ShoutcastServer.start(8765);
		try {
			AppHost host = new AppHost();
			Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class))
					.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.sellerex.adzanmp3", AppOpsManager.MODE_ALLOWED);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// Registered under the media store's authority, media, so content URIs under that
			// authority resolve to these rows.
			ShadowContentResolver.registerProviderInternal("media", mediaStore);
			// An unknown -Dscreen name throws ClassNotFoundException, and a class that is not an
			// AppCompatActivity makes asSubclass throw ClassCastException.
			AppCompatActivity activity = (AppCompatActivity) Robolectric
					.buildActivity(Class.forName("com.sellerex.adzanmp3." + screen).asSubclass(AppCompatActivity.class))
					.setup().get();
			host.settle();
			show(activity, screen);
			String track = System.getProperty("track", "");
			if (!track.isEmpty()) {
				RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
				// N is an adapter position, and its row must already be laid out, since
				// findViewHolderForAdapterPosition has a holder only for bound rows.
				recycler.findViewHolderForAdapterPosition(Integer.parseInt(track)).itemView.performClick();
				host.settle();
				show(activity, screen + "-track" + track);
			}
			String context = System.getProperty("context", "");
			if (!context.isEmpty()) {
				// For -Dcontext=6:2 the item id is 2, the row position, and the group is 6, track
				// info.
				RoboMenuItem item = new RoboMenuItem(Integer.parseInt(context.split(":")[1]));
				item.setGroupId(Integer.parseInt(context.split(":")[0]));
				activity.onContextItemSelected(item);
				host.settle();
				show(activity, screen + "-context" + context.replace(':', '-'));
			}
			String option = System.getProperty("option", "");
			if (!option.isEmpty()) {
				// Turns the option name into its R.id value, so -Doption=share picks R.id.share; a
				// name with no such id gives 0.
				activity.onOptionsItemSelected(new RoboMenuItem(activity.getResources().getIdentifier(option, "id", activity.getPackageName())));
				host.settle();
				show(activity, screen + "-" + option);
			}
		} finally {
			shoutcast.stop();
		}
	}

	private static void show(AppCompatActivity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out the whole window at 480 by 800 gives the views the same size as
		// the bitmap drawn below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("== " + name);
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		System.out.println("Now playing: " + text(activity, R.id.track_title)
				+ "  [" + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total) + "]"
				+ "  play button: " + visibility(activity, R.id.play) + ", pause button: " + visibility(activity, R.id.pause));
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		for (int i = 0; i < recycler.getChildCount(); i++) {
			System.out.println("Row " + i + ": " + ((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog dismissed by a later step is still the latest one, so only a dialog that is
		// showing gets printed.
		if ((dialog != null) && dialog.isShowing()) {
			System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
		}
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started intent
		// is printed once.
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			System.out.println("Started: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
		}
		// Indexed by the RingtoneManager type constants: RINGTONE is 1, NOTIFICATION 2 and ALARM
		// 4, so slots 0 and 3 are never used.
		String[] sounds = {"", "Ringtone", "Notification sound", "", "Alarm sound"};
		for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
			if (sound != null) {
				// Prints the file path held in the DATA column of the media row that the default
				// sound URI names.
				System.out.println(sounds[type] + ": " + mediaStore.row(sound).getAsString(MediaStore.MediaColumns.DATA));
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Written relative to the working directory; the target directory must already exist, or
		// FileOutputStream throws.
		File file = new File("target", name + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first, appending the text of each visible, non-empty TextView on
	 * its own line indented by two spaces, with the text's own line breaks indented the same way.
	 */
	private static StringBuilder texts(View view, StringBuilder out) {
		if ((view instanceof TextView) && (view.getVisibility() == View.VISIBLE) && (((TextView) view).getText().length() > 0)) {
			out.append("\n  ").append(((TextView) view).getText().toString().replace("\n", "\n  "));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	private static String text(AppCompatActivity activity, int id) {
		return String.valueOf(((TextView) activity.findViewById(id)).getText());
	}

	private static String visibility(AppCompatActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
