/*
 * Stand-in for the Tencent QQ sign-in SDK: QQ's user info service can't be reached here, so a
 * request reports an error to its listener.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
	public UserInfo(Context context, QQToken token) {
	}

	public void getUserInfo(IUiListener listener) {
		if (listener != null) {
			listener.onError(new UiError(-1, "QQ用户信息不可用", "no QQ service here"));
		}
	}
}
