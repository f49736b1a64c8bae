/*
 * Checks through ConnectivityManager whether the device has a usable active network. One method
 * also shows a toast describing the network state; the others stay silent.
 */
package com.selbeno.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.com.selbeno.app.R;

public class NetUtils {
	private static final String TAG = "NetUtils";

	/**
	 * True only when an active network exists and reports itself available; with no active network
	 * the result is false.
	 */
	public static boolean CheckNetwork(Context context) {
		boolean flag = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity.getActiveNetworkInfo() != null) {
			flag = connectivity.getActiveNetworkInfo().isAvailable();
		}
		return flag;
	}

	public static boolean CheckNetworkType(Context context) {
		boolean flag = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivity.getActiveNetworkInfo();

		if (info != null) {
			flag = connectivity.getActiveNetworkInfo().isAvailable();
		}
		
		// A true flag means info was non-null, so the type checks below run only when a network is
		// present.
		if (! flag) {
			Toast.makeText(context, R.string.network_error,Toast.LENGTH_LONG).show();
		} else {
			  // Wi-Fi and mobile EDGE connections each get their own tip toast. Other types, such
			  // as mobile on a faster subtype, get none, and the method still returns true.
			  if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				   Toast.makeText(context, R.string.nettype_tip_change_wifi,Toast.LENGTH_LONG).show();
			  } else if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) {
			      Toast.makeText(context, R.string.nettype_tip_change_gprs, Toast.LENGTH_LONG).show();
			  }
		}
		
		return flag;
	}

	/**
	 * Same result as CheckNetwork, but without any toast.
	 */
	public static boolean CheckNetworkNotToast(Context context) {
		boolean flag = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity.getActiveNetworkInfo() != null) {
			flag = connectivity.getActiveNetworkInfo().isAvailable();
		}
		
		return flag;
	}

}
