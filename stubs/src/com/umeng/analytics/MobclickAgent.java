/*
 * Stand-in for the Umeng analytics SDK: the analytics service can't be reached here, so nothing is
 * sent anywhere; each call only writes a log line.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "event " + eventId);
	}

	public static void reportError(Context context, Throwable error) {
		Log.d(TAG, "error " + error);
	}

	public static void updateOnlineConfig(Context context) {
		Log.d(TAG, "online config not fetched: no analytics service");
	}
}
