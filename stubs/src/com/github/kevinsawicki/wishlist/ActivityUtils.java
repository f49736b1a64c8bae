/*
 * Small replacement for the wishlist library's activity helper.
 */
package com.github.kevinsawicki.wishlist;

import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityUtils {

	/** Whether the app packageName is installed on this device. */
	public static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
