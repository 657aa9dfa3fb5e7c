/*
 * Null-tolerant reads from org.json objects. Each getter returns a default when the container is
 * null, when the key is absent or holds JSON null, or when the value cannot be converted, and it
 * prints the stack trace in that last case.
 */
package com.evrofen.lib.base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Defaults are an empty string here and 0 for optInt; the object and array getters default to
	 * null.
	 */
	public static String optString(JSONObject obj, String key) {
		return optString(obj, key, "");
	}

	public static String optString(JSONObject obj, String key, String dvalue) {
		String s = dvalue;
		if (obj != null && obj.has(key) && !obj.isNull(key)) {
			try {
				s = obj.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	public static int optInt(JSONObject obj, String key) {
		return optInt(obj, key, 0);
	}

	public static int optInt(JSONObject obj, String key, int dvalue) {
		int i = dvalue;
		if (obj != null && obj.has(key) && !obj.isNull(key)) {
			try {
				i = obj.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return i;
	}

	public static JSONObject optJSONObject(JSONObject obj, String key) {
		JSONObject o = null;
		if (obj != null && obj.has(key) && !obj.isNull(key)) {
			try {
				o = obj.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return o;
	}

	public static JSONObject getJSONObjectAt(JSONArray array, int index) {
		JSONObject obj = null;
		// isNull is true for an index outside the array, so out-of-range and negative indexes
		// already yield null before the length check.
		if (array != null && !array.isNull(index) && array.length() > index) {
			try {
				obj = array.getJSONObject(index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	public static JSONArray optJSONArray(JSONObject obj, String key) {
		JSONArray array = null;
		if (obj != null && obj.has(key) && !obj.isNull(key)) {
			try {
				array = obj.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}
}
