/*
 * Small replacement for the trinea Android common library's JSON helper: reads one string value
 * out of a JSON object text.
 */
package cn.trinea.android.common.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	/**
	 * The string under key in the JSON object json; defaultValue when json is empty or not a JSON
	 * object, or the key is missing or null.
	 */
	public static String getString(String json, String key, String defaultValue) {
		if (StringUtils.isEmpty(json) || key == null) {
			return defaultValue;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.isNull(key)) {
				return defaultValue;
			}
			return jsonObject.getString(key);
		} catch (JSONException e) {
			return defaultValue;
		}
	}
}
