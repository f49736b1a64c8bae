/*
 * Stand-in for the Tencent QQ sign-in SDK: the answer to a QQ request.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
