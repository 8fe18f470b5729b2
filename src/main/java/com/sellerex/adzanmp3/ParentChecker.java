package com.sellerex.adzanmp3;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Tells whether an activity's parent screen exists in this app, so that up navigation is offered
 * only where it leads somewhere.
 */
public class ParentChecker {

	/**
	 * True when a class in the activity's parent array is a declared activity of this app. The
	 * style names the parent's theme family and does not change the answer.
	 */
	public boolean check(AndromoActivity activity, String style) {
		for (String className : activity.getParentClassNamesArray()) {
			try {
				// getActivityInfo throws for a class this app does not declare; the first declared
				// one answers true.
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// Not declared here: try the next one.
			}
		}
		// Also false for an empty parent array.
		return false;
	}
}
