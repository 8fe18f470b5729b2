package com.sellerex.adzanmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state for the cache, whose callers have no Context at hand. */
public class ConnectivityUtils {

	/**
	 * The application's ConnectivityManager. The application comes from the process's
	 * ActivityThread, the one place that holds it without a Context.
	 */
	static ConnectivityManager getManager() {
		try {
			Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		} catch (Exception e) {
			// Any reflection failure becomes unchecked, so callers need no try block but fail at
			// once.
			throw new IllegalStateException(e);
		}
	}

	public static boolean isOnline() {
		NetworkInfo info = getManager().getActiveNetworkInfo();
		// No active network at all counts as offline.
		return (info != null) && info.isConnected();
	}
}
