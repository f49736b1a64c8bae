/*
 * Stand-in for the Sina Weibo SDK: a Weibo error, read from an error's JSON text ("error" and
 * "error_code"); text that is not JSON is kept as the error itself.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {
	public String error;
	public String error_code;

	public static ErrorInfo parse(String text) {
		ErrorInfo info = new ErrorInfo();
		if (text == null) {
			return info;
		}
		try {
			JSONObject jsonObject = new JSONObject(text);
			info.error = jsonObject.optString("error");
			info.error_code = jsonObject.optString("error_code");
		} catch (JSONException e) {
			info.error = text;
		}
		return info;
	}

	@Override
	public String toString() {
		return error_code != null ? error_code + ": " + error : String.valueOf(error);
	}
}
