/*
 * Thin wrappers over one private SharedPreferences file named by Constants.DATA_DIR_NAME; every
 * call reopens it by name, and writes use apply(), so they return before the disk write finishes.
 */
package calsator.client.util;

import android.content.Context;
import android.content.SharedPreferences;

import calsator.client.Constants;

/**
 * The framework's own preference store, apart from the app's package-name file.
 */
public class PreferencesUtils {

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(Constants.DATA_DIR_NAME, Context.MODE_PRIVATE);
	}

	public static String getPreference(Context context, String key, String defValue) {
		return preferences(context).getString(key, defValue);
	}

	public static void setPreference(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).apply();
	}

	public static boolean hasPreferenceKey(Context context, String key) {
		// Tells a stored key apart from an absent one, which getPreference's default value cannot
		// do.
		return preferences(context).contains(key);
	}

	public static void removePreference(Context context, String key) {
		preferences(context).edit().remove(key).apply();
	}
}
