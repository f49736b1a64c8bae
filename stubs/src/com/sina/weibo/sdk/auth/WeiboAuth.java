/*
 * Stand-in for the Sina Weibo SDK: Weibo can't be reached here, so it signs nobody in; an
 * authorisation reports a failure to its listener.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboAuth {

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}

	public void anthorize(WeiboAuthListener listener) {
		if (listener != null) {
			listener.onWeiboException(new WeiboException("无法连接微博，授权失败"));
		}
	}
}
