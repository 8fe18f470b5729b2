/*
 * Takes the metadata result for one item and writes it into the activity's track-info fields,
 * along with the item's title and description. It refreshes and prepares the view, marks
 * showingTrackInfo, then opens dialog 2.
 */
package com.sellerex.adzanmp3;

final class Audio114852MetadataListener implements MetadataListener
{
	final Audio114852 activity;
	final AudioItem item;

	Audio114852MetadataListener(final Audio114852 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		// 3: retrieving track info dialog, 2: track info dialog
		this.activity.removeDialog(3);
		Audio114852.resetTrackInfo(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// When metadata is null the dialog still opens, with artist, album and year left as empty
		// strings.
		if (metadata != null)
		{
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// On this path the shoutcast field is always empty, whatever metadata arrived.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio114852.refreshTrackInfoView(this.activity);
		this.activity.showingTrackInfo = true;
		Audio114852.prepareTrackInfoView(this.activity);
		this.activity.showDialog(2);
	}
}
