package com.beldario.cityguides1055.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class RouteDb extends DbManager {
	
	public RouteDb(Context context) {
		super(context, "user_db.sqlite", 4);
	}

	@Override
	public String tableName() {
		return "route";
	}

	@Override
	public String createTableSql() {
		return "CREATE TABLE route (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
				"name TEXT NOT NULL , type TEXT NOT NULL, app_id INTEGER NOT NULL)";
	}
	
	/**
	 * Runs on every version increase, not just the first. A second ALTER fails if app_id already
	 * exists, and the base drop of coupons is not called.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(tag, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
		
		// при обновлении добавляем колонку app_id
        if(newVersion >  oldVersion) {
        	db.execSQL("ALTER TABLE route ADD COLUMN app_id INTEGER DEFAULT 0");
        }
	}
}
