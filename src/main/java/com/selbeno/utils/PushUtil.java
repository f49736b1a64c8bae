/*
 * Static checks used around push registration: a whole-string pattern test for tag and alias text,
 * and whether the connectivity service reports an active network that is connected.
 */
package com.selbeno.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.regex.Pattern;

/**
 * 推送（别名、标签）用到的检查。
 */
public class PushUtil {

	// 别名和标签只允许字母、数字、下划线、减号和汉字
	private static final Pattern TAG_ALIAS = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_-]{0,}$");

	public static boolean isValidTagAndAlias(String s) {
		// matches() requires the entire string to fit the class, and because the quantifier allows
		// zero characters, an empty string passes.
		return TAG_ALIAS.matcher(s).matches();
	}

	/**
	 * 当前是否有已连接的网络。
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as not
		// connected.
		return info != null && info.isConnected();
	}
}
