/*
 * Stand-in for the Umeng update SDK: the update service can't be reached here, so a check finds
 * nothing to install; it only writes a log line.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";

	public static void setDefault() {
	}

	public static void update(Context context) {
		Log.d(TAG, "update check: nothing to install");
	}

	public static void forceUpdate(Context context) {
		Log.d(TAG, "forced update check: nothing to install");
	}
}
