package com.sellerex.adzanmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the theme attributes.
 */
public class ThemeUtils {

	/**
	 * Returns the resource id that the theme attribute points at, or 0 when it is not set.
	 */
	public static int getResourceIdAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, a reference is followed to its end, so resourceId names the final
		// resource and not another attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		// The wrapper lays themeResId over the context's own theme; any attribute that theme
		// leaves unset still comes from the base.
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The primary text colour of the context's theme: the title colour of a toolbar theme.
	 */
	public static int getTextColor(Context context) {
		return getColorAttr(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The accent colour of the context's theme, or defaultColor when the theme has none.
	 */
	public static int getAccentColor(Context context, int defaultColor) {
		TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
		// The colour is read before recycle, since the array must not be used once it is back in
		// the pool.
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}

	public static int getColorAttr(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		// An unset attribute gives 0, which is the same value as fully transparent black.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
