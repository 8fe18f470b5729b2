package com.sellerex.adzanmp3;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads an asset track through the descriptor the screen opened. An asset has no stream info, so
 * a readable file gives StreamInfo.empty() and the dialog shows the item's own title and
 * description.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	AssetTrackInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	/**
	 * An IOException while reading goes up to TrackInfoTask; only a fully readable asset gives the
	 * empty info.
	 */
	@Override
	StreamInfo read(AssetFileDescriptor fd) throws IOException {
		// Closing the stream closes the descriptor too.
		readFully(fd.createInputStream());
		return StreamInfo.empty();
	}
}
