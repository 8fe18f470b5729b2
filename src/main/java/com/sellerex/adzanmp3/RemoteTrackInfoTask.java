package com.sellerex.adzanmp3;

import java.io.IOException;
import java.net.URL;

/**
 * Reads a remote track from its URL. A file has no stream info, so a readable file gives
 * StreamInfo.empty() and the dialog shows the item's own title and description.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String> {
	RemoteTrackInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	StreamInfo read(String url) throws IOException {
		// The body is read only to show the file can be fetched; its bytes are not kept.
		readFully(new URL(url).openStream());
		return StreamInfo.empty();
	}
}
