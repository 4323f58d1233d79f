package com.beldario.cityguides1055.theme;

import android.content.Context;
import android.graphics.Color;

import com.beldario.cityguides1055.helper.MyPreferencesManager;

/**
 * The guide's theme colour: the navbar_background of the startup JSON, kept in the preferences.
 * Every getter gives that colour, or the default one while none was received.
 */
public class ThemeColorHelper {

	static final String PREFERENCE_NAME = "navbar_background";
	static final int DEFAULT_COLOR = Color.rgb(48, 58, 65);

	MyPreferencesManager preferences;

	public ThemeColorHelper(Context context) {
		preferences = new MyPreferencesManager(context);
	}

	/**
	 * Reads a colour such as "#3F51B5" or "3F51B5" and gives it the alpha; null or an unreadable
	 * value gives 0 (no colour).
	 */
	public static int parseColor(Object value, int alpha) {
		if (value == null) {
			return 0;
		}
		String text = value.toString().trim();
		if (!text.startsWith("#")) {
			text = "#" + text;
		}
		try {
			int color = Color.parseColor(text);
			return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	public void applyNavbarColor(int color) {
		preferences.saveIntPreferences(PREFERENCE_NAME, color);
	}

	// 0, пока цвет не получен
	public int getBackgroundColor() {
		return preferences.loadIntPreferences(PREFERENCE_NAME);
	}

	public int getThemeColor() {
		int color = getBackgroundColor();
		return color != 0 ? color : DEFAULT_COLOR;
	}

	public int getColor() {
		return getThemeColor();
	}

	public int getMainColor() {
		return getThemeColor();
	}

	public int getActionBarColor() {
		return getThemeColor();
	}

	public int getTitleColor() {
		return getThemeColor();
	}
}
