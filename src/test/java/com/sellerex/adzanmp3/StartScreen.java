package com.sellerex.adzanmp3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start: opens one screen (-Dscreen=Audio114846 or Audio114852) in Robolectric with
 * the real services behind it, prints what it shows and saves a picture of it as
 * target/SCREEN.png. -Dtrack=N then taps row N and shows the screen again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio114846");
		ShoutcastServer shoutcast = ShoutcastServer.start(8765);
		try {
			AppHost host = new AppHost();
			AppCompatActivity activity = (AppCompatActivity) Robolectric
					.buildActivity(Class.forName("com.sellerex.adzanmp3." + screen).asSubclass(AppCompatActivity.class))
					.setup().get();
			host.settle();
			show(activity, screen);
			String track = System.getProperty("track", "");
			if (!track.isEmpty()) {
				RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
				recycler.findViewHolderForAdapterPosition(Integer.parseInt(track)).itemView.performClick();
				host.settle();
				show(activity, screen + "-track" + track);
			}
		} finally {
			shoutcast.stop();
		}
	}

	private static void show(AppCompatActivity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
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
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	private static String text(AppCompatActivity activity, int id) {
		return String.valueOf(((TextView) activity.findViewById(id)).getText());
	}

	private static String visibility(AppCompatActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
