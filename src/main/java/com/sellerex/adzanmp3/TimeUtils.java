package com.sellerex.adzanmp3;

import java.util.Locale;

public class TimeUtils {

	/**
	 * Formats a play time in milliseconds as minutes and seconds, e.g. 65000 as "1:05".
	 */
	public static String formatTime(int millis) {
		// Integer division drops the leftover milliseconds, so 65999 also shows as "1:05".
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
