/*
 * Small replacement for the wishlist library's toast helper.
 */
package com.github.kevinsawicki.wishlist;

import android.app.Activity;
import android.widget.Toast;

public class Toaster {

	/** Shows message for a long time, on activity's main thread. */
	public static void showLong(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
