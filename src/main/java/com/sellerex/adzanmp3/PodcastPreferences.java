package com.sellerex.adzanmp3;

import android.content.Context;

public class PodcastPreferences {

	/**
	 * The app plays every track by streaming it; there is no other player to choose.
	 */
	public static PlayerType getPlayerType(Context context) {
		// The context is not read; the answer never changes.
		return PlayerType.STREAM;
	}
}
