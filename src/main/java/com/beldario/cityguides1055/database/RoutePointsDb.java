/*
 * Serves the route_points table of user_db.sqlite at schema version 4, rows shaped like markers
 * plus rating counts and route_id, my_order and distance, one of the six tables DbManager creates
 * there.
 */
package com.beldario.cityguides1055.database;

import android.content.Context;

public class RoutePointsDb extends DbManager {

	/**
	 * Names all 31 table columns in creation order, the 26 CompactMarkersDb columns followed by
	 * ratingPlus, ratingMinus, route_id, my_order and distance, so passing it to query fills every
	 * field of each row map.
	 */
	public static final String[] columns = {"id", "icon_url", "name", "latitude", "longitude",
		"more_info_url", "description",
		"favorite", "map_name","map_id",
		"recommended", "user_point", "server_id",
		"country", "city", "address",
		"gallery", "gallery_author", "author", "updated", "tel_ext", "website", "email", "opening_hours", "descriptionUrl", "descriptionAuthor", "ratingPlus", "ratingMinus",
		"route_id", "my_order", "distance"};

	
	public RoutePointsDb(Context context) {
		super(context, "user_db.sqlite", 4);
	}

	@Override
	public String tableName() {
		return "route_points";
	}

	@Override
	public String createTableSql() {
		return "CREATE TABLE route_points (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
				"icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, " +
				"more_info_url, description,favorite BOOL, map_name TEXT, " +
				"map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, " +
				"country , city , address" +
				", gallery, gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER, "
				+ "ratingPlus INTEGER,ratingMinus INTEGER, route_id INTEGER, my_order INTEGER, distance TEXT)";
	}
}
