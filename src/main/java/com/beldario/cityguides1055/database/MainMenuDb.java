/*
 * Points DbManager at the main_menu table of a caller-named file at version 1; its creation SQL
 * runs only through createTable, since onCreate builds tables just for user_db.sqlite.
 */
package com.beldario.cityguides1055.database;

import android.content.Context;

public class MainMenuDb extends DbManager {
	
	public MainMenuDb(Context context, String name) {
		super(context, name);
	}

	public String tableName() {
		return "main_menu";
	}

	public String createTableSql() {
		return "CREATE TABLE main_menu (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
				"icon_url, title, type, url, buttons_order INTEGER, button_id INTEGER, updated BOOL)";
	}
}
