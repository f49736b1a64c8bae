/*
 * Stand-in for the AMap location SDK: the listener a location request is made with; it adds the
 * AMap fix callback to the platform's LocationListener.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
