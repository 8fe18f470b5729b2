package com.sellerex.adzanmp3;

/**
 * What the cache knows about one audio uri: whether its file is kept, where it is in its life
 * (download or playback), the file's name inside the cache folder, and the last download progress
 * and saved playback position.
 */
public class CacheItem {

	public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	public boolean isCached;
	/**
	 * Fields start at NONE and an empty name rather than null, so a new or empty item can be read
	 * without null checks.
	 */
	public Status state = Status.NONE;
	public String fileName = "";
	int progress;
	int position;

	/** Stands for a key the cache does not hold; it is shared, so callers only read it. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
