/*
 * Points DbManager at the left_menu table of a caller-named file at version 1, with no creation
 * SQL.
 */
package com.beldario.cityguides1055.database;

import android.content.Context;

public class LeftMenuDb extends DbManager {
	
	public LeftMenuDb(Context context, String name) {
		super(context, name);
	}

	public String tableName() {
		return "left_menu";
	}

	public String createTableSql() {
		return null;
	}
}
