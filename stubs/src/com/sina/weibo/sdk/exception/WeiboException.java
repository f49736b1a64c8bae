/*
 * Stand-in for the Sina Weibo SDK: a failed Weibo request or authorisation.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
