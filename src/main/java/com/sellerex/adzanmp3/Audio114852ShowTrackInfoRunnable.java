/*
 * Opens the track-info dialog for an item when no metadata was fetched. It closes dialog 3, then
 * resets and prepares the view. Only the title and description are filled; the other fields are
 * emptied before the view is refreshed and dialog 2 is shown.
 */
package com.sellerex.adzanmp3;

final class Audio114852ShowTrackInfoRunnable implements Runnable
{
	final Audio114852 activity;
	final AudioItem item;

	Audio114852ShowTrackInfoRunnable(final Audio114852 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// 3: retrieving track info dialog, 2: track info dialog
		this.activity.removeDialog(3);
		Audio114852.resetTrackInfo(this.activity);
		Audio114852.prepareTrackInfoView(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio114852.refreshTrackInfoView(this.activity);
		// Set before showDialog, so the flag already holds when dialog 2 appears.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
