/*
 * Static helpers the ad views use to convert between dp and pixels with the display density, read
 * the screen size in pixels, and compare times and vertical positions.
 */
package com.gartetec.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.gartetec.ads.models.AdSize;

import java.net.URI;
import java.sql.Timestamp;

/**
 * Screen sizes, dp and pixel conversion, and time differences for the ad views.
 */
public final class DisplayUtils {
	private DisplayUtils() {
	}

	public static float dpToPx(int dp, Context context) {
		// e.g. 50 dp at density 2.0 gives 100 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static float pxToDp(int px, Context context) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static AdSize getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new AdSize(metrics.widthPixels, metrics.heightPixels);
	}

	public static String toUrlString(URI uri) {
		return uri.toString();
	}

	/** Milliseconds from then to now. */
	public static long timeDifference(Timestamp now, Timestamp then) {
		// Negative when then is later than now.
		return now.getTime() - then.getTime();
	}

	/** Whether the view of the given height sits in the upper half of the screen. */
	public static boolean isAlignedTop(Context context, View view, int height) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Compares the view's vertical middle with the screen's, both halved by integer division;
		// e.g. a top of 100 and a height of 50 give 125, which is in the upper half of a
		// 1920-pixel screen (half 960).
		return location[1] + height / 2 < getScreenSize(context).getHeight() / 2;
	}
}
