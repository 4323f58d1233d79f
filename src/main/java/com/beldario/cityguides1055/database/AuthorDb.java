/*
 * Points DbManager at the author table of a caller-named file opened at schema version 1, so
 * queries, inserts and counts go to that table.
 */
package com.beldario.cityguides1055.database;

import android.content.Context;

public class AuthorDb extends DbManager {
	
	public AuthorDb(Context context, String name) {
		super(context, name);
	}

	public String tableName() {
		return "author";
	}

	public String createTableSql() {
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
				"authorId, author, authorUrl, license)";
	}
}
