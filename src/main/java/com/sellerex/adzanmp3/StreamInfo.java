package com.sellerex.adzanmp3;

/**
 * What a SHOUTcast server's /7.html tells about a live stream. The one empty() instance means
 * there is no stream info: the dialog then shows only the item's own title and description.
 */
final class StreamInfo {
	/**
	 * The one shared empty instance has every count at 0, so its sourceConnected reads as off the
	 * air.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	/**
	 * The counts are stored as the server sends them; nothing here checks that peak is at least
	 * current.
	 */
	final int currentListeners;
	// STREAMSTATUS: 1 while a source feeds the server, 0 when the stream is off the air.
	final int sourceConnected;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	// In kbps.
	final int bitrate;
	private final String title;

	/**
	 * The arguments come in the order of the /7.html line.
	 */
	StreamInfo(int currentListeners, int sourceConnected, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String title) {
		this.currentListeners = currentListeners;
		this.sourceConnected = sourceConnected;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * The song now playing, or "" when the server names none.
	 */
	String getTitle() {
		return title;
	}
}
