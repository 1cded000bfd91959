/*
 * Typed get and set helpers, keyed by string, all go through one static SharedPreferences handle,
 * so init must run with a Context before any getter or setter, or prefs is still null. The
 * instance from getInstance holds no state of its own, since every method is static.
 */
package com.prinotra.android.YouFace.libapi;

import android.content.Context;
import android.content.SharedPreferences;

// app settings kept in the SharedPreferences file "PrefSave"
public class PrefSave {
	private static PrefSave instance = null;
	private static SharedPreferences prefs;

	public static PrefSave getInstance() {
		if (instance == null)
			instance = new PrefSave();
		return instance;
	}

	public static void init(Context context) {
		prefs = context.getSharedPreferences("PrefSave", Context.MODE_PRIVATE);
	}

	public static int getInt(String key, int def) {
		return prefs.getInt(key, def);
	}

	public static void setInt(String key, int value) {
		// apply writes to disk in the background, but the getters see the new value at once.
		prefs.edit().putInt(key, value).apply();
	}

	public static long getLong(String key, long def) {
		return prefs.getLong(key, def);
	}

	public static void setLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	public static String getString(String key, String def) {
		return prefs.getString(key, def);
	}

	public static void setString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public static String getFacebookName() {
		return prefs.getString("Facebook_Name", "");
	}
}
