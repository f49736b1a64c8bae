/*
 * Stand-in for the Sina Weibo SDK's sign-in through the Weibo app: there is no Weibo here, so
 * authorising reports a failure to its listener and no result ever comes back to the activity.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	public void authorize(WeiboAuthListener listener) {
		if (listener != null) {
			listener.onWeiboException(new WeiboException("无法连接微博客户端，授权失败"));
		}
	}

	/** Nothing was started by authorize, so there is no result to take. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
