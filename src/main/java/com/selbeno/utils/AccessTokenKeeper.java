/*
 * Saves a Weibo OAuth2 token's uid, token string and expiry time under three keys in a private
 * preferences file, and rebuilds a token from those keys. readAccessToken returns whatever
 * writeAccessToken last stored, or the defaults if nothing has been saved.
 */
package com.selbeno.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 把微博授权得到的 token 保存在 SharedPreferences 中，并在下次启动时读出。
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "weibo_access_token";
	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// A null context or token leaves the values already stored unchanged.
		if (context == null || token == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
		// commit writes synchronously, so a readAccessToken call made right after returns these
		// values.
		editor.commit();
	}

	/**
	 * 读出保存的 token；从未保存过时得到一个空的（无效的）token。
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		// An expiry that was never saved reads back as 0.
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}
}
