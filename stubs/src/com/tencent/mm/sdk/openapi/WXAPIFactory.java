/*
 * Stand-in for the WeChat open SDK: WeChat can't be reached here, so it counts as not installed;
 * registering and sending a request fail, and nobody is signed in.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
	private static final String TAG = "WXAPIFactory";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return false;
			}

			@Override
			public boolean isWXAppInstalled() {
				return false;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return false;
			}

			@Override
			public boolean sendReq(SendAuth.Req req) {
				Log.d(TAG, "request not sent: no WeChat here");
				return false;
			}
		};
	}
}
