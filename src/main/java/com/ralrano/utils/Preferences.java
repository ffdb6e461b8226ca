/*
 * Static wrappers over the application's default SharedPreferences, fetched from the
 * MPSApplication instance on every call.
 */
package com.ralrano.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralrano.app.MPSApplication;

/**
 * The app's default preferences, reached without a Context.
 */
public class Preferences {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(MPSApplication.instance());
	}

	public static String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public static int getInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public static void putString(String key, String value) {
		// commit writes synchronously on the calling thread, and each put commits on its own, so
		// saving many keys means many disk writes.
		prefs().edit().putString(key, value).commit();
	}

	public static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public static void putLong(String key, long value) {
		prefs().edit().putLong(key, value).commit();
	}

	public static void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	public static void remove(String key) {
		// Removing a key that is not stored is allowed and leaves the stored values unchanged.
		prefs().edit().remove(key).commit();
	}
}
