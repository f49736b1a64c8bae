/*
 * Stand-in for the Sina Weibo SDK's logout API: Weibo can't be reached here, so a request reports
 * a failure to its listener.
 */
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class LogoutAPI {

	public LogoutAPI(Oauth2AccessToken accessToken) {
	}

	public void logout(RequestListener listener) {
		if (listener != null) {
			listener.onWeiboException(new WeiboException("无法连接微博，注销失败"));
		}
	}
}
