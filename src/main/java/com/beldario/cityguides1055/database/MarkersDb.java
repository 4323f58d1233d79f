/*
 * Points DbManager at a markers table in a caller-named file at version 1; its creation SQL holds
 * the CompactMarkersDb columns up to updated, without tel_ext through descriptionAuthor, and runs
 * only through createTable.
 */
package com.beldario.cityguides1055.database;

import android.content.Context;

public class MarkersDb extends DbManager {

	public MarkersDb(Context context, String name) {
		super(context, name);
	}

	public String tableName() {
		return "markers";
	}

	public String createTableSql() {
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
				"icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, " +
				"more_info_url, description,favorite BOOL, map_name TEXT, " +
				"map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, " +
				"country , city , address" +
				", gallery, gallery_author TEXT, author TEXT, updated BOOL)";
	}
}
