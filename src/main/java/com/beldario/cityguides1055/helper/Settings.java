package com.beldario.cityguides1055.helper;

import android.content.Context;

import com.beldario.cityguides1055.R;

import java.util.Locale;

/**
 * Settings of this guide: its id on the server, the file name of the main database and the
 * address of the startup JSON.
 */
public class Settings {

	public String getAppId(Context context) {
		return "1055";
	}

	// главная база в папке баз данных
	public String getDbFileName(Context context) {
		return "main.sqlite";
	}

	// имя, под которым скопированная или скачанная база кладется в папку баз данных
	public String getDbFileNameIfDbNotExisting(Context context) {
		return getDbFileName(context);
	}

	/**
	 * The resource string center_menu_url is a format string: %1$s is the appId, %2$s the
	 * system language.
	 */
	public String getCenterMenuUrl(Context context) {
		return context.getString(R.string.center_menu_url, getAppId(context),
				Locale.getDefault().getLanguage());
	}
}
