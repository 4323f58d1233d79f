/*
 * Serves the easy_search_history table of user_db.sqlite at schema version 4, one of the six
 * tables DbManager creates when that file is first made or upgraded.
 */
package com.beldario.cityguides1055.database;

import android.content.Context;

/**
 * История легкого поиска (таблица easy_search_history)
 */
public class EasySearchHistoryDb extends DbManager {
	/**
	 * Same columns as easy_search without is_history; all six beside _id are NOT NULL, so an
	 * insert must fill each.
	 */
	public final String[] columns = {"_id", "name", "address", "server_id", "latitude", "longitude", "map_id"};


	public EasySearchHistoryDb(Context context) {
		super(context, "user_db.sqlite", 4);
	}

	@Override
	public String tableName() {
		return "easy_search_history";
	}

	@Override
	public String createTableSql() {
		return "CREATE TABLE easy_search_history (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT NOT NULL , address TEXT NOT NULL, server_id TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL)";
	}
}
