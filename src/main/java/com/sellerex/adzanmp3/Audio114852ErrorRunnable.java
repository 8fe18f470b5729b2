/*
 * Closes dialog 3 on the given activity, then shows a long toast saying the track info could not
 * be retrieved.
 */
package com.sellerex.adzanmp3;

import android.widget.Toast;

final class Audio114852ErrorRunnable implements Runnable
{
	final Audio114852 activity;

	Audio114852ErrorRunnable(final Audio114852 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// 3: retrieving track info dialog
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
