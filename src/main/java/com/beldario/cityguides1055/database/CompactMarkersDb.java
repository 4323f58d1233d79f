/*
 * Serves the markers table of user_db.sqlite at schema version 4, one of the six tables DbManager
 * creates whenever any of its helpers first opens or upgrades that file.
 */
package com.beldario.cityguides1055.database;

import android.content.Context;

public class CompactMarkersDb extends DbManager {

	/**
	 * Names all 26 table columns in creation order, id included, so passing it to query fills
	 * every field of each row map; keep it in step with createTableSql.
	 */
	public static final String[] columns = {"id", "icon_url", "name", "latitude", "longitude",
		"more_info_url", "description",
		"favorite", "map_name","map_id",
		"recommended", "user_point", "server_id",
		"country", "city", "address",
		"gallery", "gallery_author", "author", "updated", "tel_ext", "website", "email", "opening_hours", "descriptionUrl", "descriptionAuthor"};

	public CompactMarkersDb(Context context) {
		super(context, "user_db.sqlite", 4);
	}

	@Override
	public String tableName() {
		return "markers";
	}

	@Override
	public String createTableSql() {
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
				"icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, " +
				"more_info_url, description,favorite BOOL, map_name TEXT, " +
				"map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, " +
				"country , city , address" +
				", gallery, gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER)";
	}
}
