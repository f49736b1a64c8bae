/*
 * Stand-in for the Sina Weibo SDK's users API: Weibo can't be reached here, so a request reports
 * a failure to its listener.
 */
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI {

	public UsersAPI(Oauth2AccessToken accessToken) {
	}

	public void show(long uid, RequestListener listener) {
		if (listener != null) {
			listener.onWeiboException(new WeiboException("无法连接微博，取不到用户 " + uid));
		}
	}
}
