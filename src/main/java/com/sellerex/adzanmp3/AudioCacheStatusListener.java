package com.sellerex.adzanmp3;

/** Told by an AudioCacheMap each time an item's status changes, and when a new key gets one. */
public interface AudioCacheStatusListener {
	/**
	 * Called outside the map's lock, on whichever thread set the status, which can be a worker.
	 */
	void onStatusChanged(String key, CacheItem.Status newStatus);
}
