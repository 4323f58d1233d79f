/*
 * Serves the coupons table of user_db.sqlite at schema version 4; DbManager drops this table when
 * upgrading from below version 4 and onCreate then recreates it empty.
 */
package com.beldario.cityguides1055.database;

import android.content.Context;

public class CouponsDb extends DbManager {

	/**
	 * Names each table column in creation order, _id first; unlike the marker helpers this array
	 * is per instance.
	 */
	public final String[] columns = {"_id", "text", "server_id", "pic_url", "phone",
			"name", "latitude", "longitude", "map_id", "icon_url", "code", "site", 
			"coupon_id", "is_favorite", "coupon_add_date", "type", "pic_url_crop"};
	
	public CouponsDb(Context context) {
		super(context, "user_db.sqlite", 4);
	}

	@Override
	public String tableName() {
		return "coupons";
	}

	@Override
	public String createTableSql() {
		// Columns text through map_id are NOT NULL, so an insert lacking any of them fails and
		// DbManager.insert returns -1.
		return "CREATE TABLE coupons (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "
				+ "text TEXT NOT NULL , server_id TEXT NOT NULL , pic_url TEXT NOT NULL, "
				+ "phone TEXT NOT NULL, name TEXT NOT NULL, latitude TEXT NOT NULL, "
				+ "longitude TEXT NOT NULL, map_id TEXT NOT NULL, icon_url TEXT, "
				+ "code TEXT, site TEXT, coupon_id TEXT, is_favorite BOOL, "
				+ "coupon_add_date INTEGER, type TEXT, pic_url_crop TEXT)";
	}

}
