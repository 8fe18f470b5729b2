package com.sellerex.adzanmp3;

/**
 * Gets the result of a track info task, on the main thread.
 */
interface TrackInfoListener {
	void onTrackInfoReceived(StreamInfo info);

	/**
	 * errorMessage is the toString of the exception that TrackInfoTask caught.
	 */
	void onError(String errorMessage);
}
