/*
 * Reads the screen's size class and width from a context's resources.
 */
package sawt.safeer.elbolbol;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen.
 */
public final class ScreenUtils {
	/**
	 * Determines whether the screen layout is large or extra large
	 */
	public static boolean isLargeScreen(final Context context) {
		// The mask keeps only the size bits. The size constants rise from small to extra large, so
		// at least LARGE means large or extra large.
		final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Width of the display in pixels
	 */
	public static int getScreenWidth(final Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
