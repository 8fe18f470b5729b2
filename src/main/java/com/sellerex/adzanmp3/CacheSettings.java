package com.sellerex.adzanmp3;

/** When the cache may keep files and fetch queued items. The app has no screen to change them. */
public class CacheSettings {

	/** Downloaded files are always kept for listening offline. */
	public static boolean isAutoCacheAllowed() {
		return true;
	}

	/** Queued items are fetched only on an unmetered network such as Wi-Fi. */
	public static boolean isDownloadQueuedAllowed() {
		// Fetching needs an active connected network that is not metered, so mobile data never
		// fetches queued items.
		return ConnectivityUtils.isOnline() && !ConnectivityUtils.getManager().isActiveNetworkMetered();
	}
}
