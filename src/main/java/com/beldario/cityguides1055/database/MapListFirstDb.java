/*
 * Points DbManager at the map_list_first table of a caller-named file opened at version 1.
 */
package com.beldario.cityguides1055.database;

import android.content.Context;

public class MapListFirstDb extends DbManager {
	
	public MapListFirstDb(Context context, String name) {
		super(context, name);
	}

	public String tableName() {
		return "map_list_first";
	}

	public String createTableSql() {
		return "";
	}
}
