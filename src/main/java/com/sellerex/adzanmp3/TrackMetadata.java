package com.sellerex.adzanmp3;

/**
 * The artist, album and year tags of a track.
 */
final class TrackMetadata {
	/**
	 * Plain holder: each field stays null until something sets it.
	 */
	String artist;
	String album;
	String year;
}
