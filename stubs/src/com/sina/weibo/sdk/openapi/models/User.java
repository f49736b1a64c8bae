/*
 * Stand-in for the Sina Weibo SDK: a Weibo user, read from the users API's JSON answer.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public String id;

	/** The user in the JSON object text json, or null when it is not one or has no "id". */
	public static User parse(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			String id = jsonObject.optString("id");
			if (id.length() == 0) {
				return null;
			}
			User user = new User();
			user.id = id;
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
