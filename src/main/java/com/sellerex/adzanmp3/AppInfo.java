package com.sellerex.adzanmp3;

import android.content.Context;

/**
 * The app's own label, used where a share text has nothing else to name.
 */
public class AppInfo {

	/**
	 * 0 when the app's label is a plain string and not a resource.
	 */
	public static int getLabelResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The label behind labelResId, or the package's label when the id is not a resource.
	 */
	public static String getLabel(Context context, int labelResId) {
		// Any id of 0 or below falls back to the package's label.
		if (labelResId > 0) {
			return context.getString(labelResId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
