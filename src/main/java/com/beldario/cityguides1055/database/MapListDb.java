/*
 * Points DbManager at the map_list table of a caller-named file at version 1; its creation SQL
 * runs only through createTable.
 */
package com.beldario.cityguides1055.database;

import android.content.Context;

public class MapListDb extends DbManager {
	
	public MapListDb(Context context, String name) {
		super(context, name);
	}

	public String tableName() {
		return "map_list";
	}

	public String createTableSql() {
		return "CREATE TABLE map_list (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
				"map_id INTEGER , map_name TEXT, map_icon TEXT)";
	}
}
