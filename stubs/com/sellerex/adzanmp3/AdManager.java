package com.sellerex.adzanmp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that fills the screens' content ad slot. There is no ad network
 * here, so the slot stays empty and a refresh has nothing to reload.
 */
public class AdManager {

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
