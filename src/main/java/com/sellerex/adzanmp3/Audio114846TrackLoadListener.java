/*
 * Passes a stream-info lookup for one item back to the activity. Success shows the track info;
 * failure only records the returned HTML, and only for error codes -3 and -1.
 */
package com.sellerex.adzanmp3;

final class Audio114846TrackLoadListener implements ShoutcastInfoTask.Listener
{
	final Audio114846 activity;
	final AudioItem item;

	Audio114846TrackLoadListener(final Audio114846 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final StreamInfo info)
	{
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onFailure(final String html, final int error)
	{
		if (error == -3 || error == -1)
		{
			this.activity.lastBad7Html = html;
		}
	}
}
