package com.symevio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * The SDK's saved values: keys, the last ads' report URLs and the reports to retry.
 * A list is saved as the text that List.toString() and Arrays.toString() give: "[a, b]".
 */
public class SharedPreferencesManager {
	private static final String PREFS_NAME = "symevio";
	/**
	 * Must equal the separator of List.toString() and Arrays.toString(), the forms that lists are
	 * saved in.
	 */
	private static final String LIST_SEPARATOR = ", ";
	private static SharedPreferencesManager instance;

	private final Context context;
	private final SharedPreferences preferences;

	private SharedPreferencesManager(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SharedPreferencesManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// A different application context, such as a new test application, gets a new instance
		// instead of the old one's preferences.
		if (instance == null || instance.context != appContext) {
			instance = new SharedPreferencesManager(appContext);
		}
		return instance;
	}

	public void putExtra(String key, String value) {
		// apply() writes to disk later, but the value can be read back at once.
		preferences.edit().putString(key, value).apply();
	}

	public void putExtra(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	public String getString(String key) {
		return preferences.getString(key, "");
	}

	public boolean getBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	/** Reads a list saved as "[a, b]"; a key never saved reads as an empty array. */
	public String[] getSharedPreference(String key) {
		String list = getString(key);
		// Both "" (never saved) and "[]" (an empty list) read as no items.
		if (list.length() <= 2) {
			return new String[0];
		}
		// An item that itself contains ", " reads back as two items.
		return list.substring(1, list.length() - 1).split(LIST_SEPARATOR);
	}

	public void setSharedPreference(String key, List<String> values) {
		putExtra(key, values.toString());
	}
}
