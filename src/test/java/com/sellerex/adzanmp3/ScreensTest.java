/*
 * Builds each of the two screens in Robolectric and checks what it shows once the host has
 * settled: the action-bar title and an empty now-playing area, plus, for Audio114846, the control
 * colours, three list rows and no up button. Each test makes its AppHost before building the
 * activity and calls settle() before it reads any view.
 */
package com.sellerex.adzanmp3;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Reads a view's current text by id; the id must belong to a TextView in the activity's
	 * layout, or the cast fails.
	 */
	private static String text(AppCompatActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void fixedScreenShowsTitleControlsAndRows() {
		AppHost host = new AppHost();
		Audio114846 activity = Robolectric.buildActivity(Audio114846.class).setup().get();
		host.settle();
		assertEquals("Adzan", activity.getSupportActionBar().getTitle());
		assertEquals("No track", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("0:00", text(activity, R.id.time_total));
		// The controls take the toolbar colour, and their texts the toolbar theme's title colour.
		int primary = activity.getResources().getColor(R.color.primary);
		// The cast holds only while the controls' background is a plain ColorDrawable.
		assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		assertEquals("Adzan Subuh", ((AudioItem) ((AudioListAdapter) recycler.getAdapter()).getItem(0)).title);
		// This app has no parent screen, so there is no up button.
		assertFalse(new ParentChecker().check(activity, "material"));
	}

	@Test
	public void expandableScreenOpensWithTitleAndControls() {
		AppHost host = new AppHost();
		// The second screen uses the same ids for its now-playing views, so the same helper reads
		// them.
		Audio114852 activity = Robolectric.buildActivity(Audio114852.class).setup().get();
		host.settle();
		assertEquals("Adzan Playlist", activity.getSupportActionBar().getTitle());
		assertEquals("No track", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_total));
	}
}
