/*
 * Stand-in for the AMap location SDK: there is no location service here. A request keeps its
 * listener, and no fix is ever made up, so the listener is never called.
 */
package com.amap.api.location;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {
	private static final String TAG = "LocationManagerProxy";

	private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();
	private boolean gpsEnable = true;

	private LocationManagerProxy() {
	}

	/** A proxy of its own for each caller, so no listener outlives the one that keeps it. */
	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
		Log.d(TAG, "location requested (" + provider + ", gps " + gpsEnable
				+ "): no location service, no fix");
	}
}
