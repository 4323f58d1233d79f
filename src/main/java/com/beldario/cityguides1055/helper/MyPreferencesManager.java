/*
 * Typed load and save wrappers over the app's default SharedPreferences. One editor is opened in
 * the constructor and reused, and each save commits right away. Missing keys load as false, 0, ""
 * or null. String sets are skipped below API 11, where they save nothing and load as null.
 */
package com.beldario.cityguides1055.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Set;

public class MyPreferencesManager {
	Context context;
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	public MyPreferencesManager(Context context) {
		this.context = context;
		settings = PreferenceManager.getDefaultSharedPreferences(this.context);
		// This editor is shared by all saves on this instance.
		editor = settings.edit();
	}

	public boolean loadBooleanPreferences(String PREFERENCE_NAME) {
		return settings.getBoolean(PREFERENCE_NAME, false);
	}

	public float loadFloatPreferences(String PREFERENCE_NAME) {
		return settings.getFloat(PREFERENCE_NAME, 0);
	}

	public int loadIntPreferences(String PREFERENCE_NAME) {
		return settings.getInt(PREFERENCE_NAME, 0);
	}

	public long loadLongPreferences(String PREFERENCE_NAME) {
		return settings.getLong(PREFERENCE_NAME, 0);
	}

	public String loadStringPreferences(String PREFERENCE_NAME) {
		// Defaults to "", so a missing key looks the same as an empty saved string.
		return settings.getString(PREFERENCE_NAME, "");
	}

	public Set<String> loadStringSet(String PREFERENCE_NAME) {
		// getStringSet exists only from API 11; returning null here matches an absent key.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			return null;
		}
		return settings.getStringSet(PREFERENCE_NAME, null);
	}

	public void saveBooleanPreferences(String PREFERENCE_NAME, boolean value) {
		editor.putBoolean(PREFERENCE_NAME, value);
		// commit writes synchronously on the calling thread before returning.
		editor.commit();
	}

	public void saveFloatPreferences(String PREFERENCE_NAME, float value) {
		editor.putFloat(PREFERENCE_NAME, value);
		editor.commit();
	}

	public void saveIntPreferences(String PREFERENCE_NAME, int value) {
		editor.putInt(PREFERENCE_NAME, value);
		editor.commit();
	}

	public void saveLongPreferences(String PREFERENCE_NAME, long value) {
		editor.putLong(PREFERENCE_NAME, value);
		editor.commit();
	}

	public void saveStringPreferences(String PREFERENCE_NAME, String value) {
		editor.putString(PREFERENCE_NAME, value);
		editor.commit();
	}

	public void saveStringSet(String PREFERENCE_NAME, Set<String> value) {
		// On API levels below 11 the set is dropped without notice.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			return;
		}
		editor.putStringSet(PREFERENCE_NAME, value);
		editor.commit();
	}

}
