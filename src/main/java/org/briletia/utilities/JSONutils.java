/*
 * Wraps org.json getters so that any exception, such as a missing key, a wrong type or a null
 * container, yields a fallback instead: 0 or a caller default for ints, "" or a caller default for
 * strings, and null for objects, arrays and array strings.
 */
package org.briletia.utilities;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONutils {

	public static int getJSONInt(JSONObject json, String key) {
		return getJSONInt(json, key, 0);
	}

	public static int getJSONInt(JSONObject json, String key, int def) {
		try {
			return json.getInt(key);
		} catch (Exception e) {
			return def;
		}
	}

	public static String getJSONString(JSONObject json, String key) {
		return getJSONString(json, key, "");
	}

	public static String getJSONString(JSONObject json, String key, String def) {
		try {
			return json.getString(key);
		} catch (Exception e) {
			return def;
		}
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		try {
			return json.getJSONObject(key);
		} catch (Exception e) {
			return null;
		}
	}

	public static JSONObject getJSONObject(JSONArray json, int key) {
		try {
			return json.getJSONObject(key);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getString(JSONArray json, int key) {
		try {
			return json.getString(key);
		} catch (Exception e) {
			return null;
		}
	}

	public static JSONArray getJSONArray(JSONObject json, String key) {
		try {
			return json.getJSONArray(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the int value of returnValueTag from the first entry whose keyLookFor equals idLookFor, or 0.
	 */
	public static int getFromJsonArray(Context ctx, JSONArray json, String keyLookFor, int idLookFor, String returnValueTag) {
		// 0 doubles as the not-found result, so a match whose value is 0 looks the same as no
		// match at all.
		int ret = 0;

		// json must be non-null, because the length call sits outside the catch; entries that are
		// not objects or lack either key are logged and skipped, and the first match ends the
		// scan.
		for (int i = 0; i < json.length(); i++) {

			try {
				JSONObject entry = json.getJSONObject(i);
				if (idLookFor == entry.getInt(keyLookFor)) {
					ret = entry.getInt(returnValueTag);
					break;
				}
			} catch (JSONException e) {
				F.debugLog(ctx, "getFromJsonArray", e);
			}

		}

		return ret;
	}

}
