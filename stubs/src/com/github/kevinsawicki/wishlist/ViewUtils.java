/*
 * Small replacement for the wishlist library's view helper: density-independent pixels to pixels.
 */
package com.github.kevinsawicki.wishlist;

import android.content.Context;

public class ViewUtils {

	/** dp in pixels on context's screen, rounded. */
	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
