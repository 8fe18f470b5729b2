package com.sellerex.adzanmp3;

/**
 * Gets the tags read from a track, or null when it has none.
 */
interface MetadataListener {
	/**
	 * Implementations must accept null.
	 */
	void onMetadata(TrackMetadata metadata);
}
