/*
 * Points DbManager at the markers_virtual full-text table, SQLite FTS4 with the unicode61
 * tokenizer; IF NOT EXISTS lets createTable run again without failing.
 */
package com.beldario.cityguides1055.database;

import android.content.Context;

public class MarkersVirtualDb extends DbManager {

	public MarkersVirtualDb(Context context, String name) {
		super(context, name);
	}

	public String tableName() {
		return "markers_virtual";
	}

	public String createTableSql() {
		return "CREATE VIRTUAL TABLE IF NOT EXISTS markers_virtual USING fts4 ("
				+ "name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, "
				+ "server_id INTEGER, tokenize=unicode61)";
	}
}
