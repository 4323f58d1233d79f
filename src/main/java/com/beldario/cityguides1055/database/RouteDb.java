package com.beldario.cityguides1055.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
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
	 * Called from DbManager.onUpgrade for user_db.sqlite, whichever helper opens it. Where the
	 * route table already has app_id, or does not exist yet (onCreate then makes it), the ALTER
	 * fails and is skipped.
	 */
	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(tag, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
		
		// при обновлении добавляем колонку app_id
        if(newVersion >  oldVersion) {
        	try {
        		db.execSQL("ALTER TABLE route ADD COLUMN app_id INTEGER DEFAULT 0");
        	} catch (SQLiteException e) {
        		Log.d(tag, "app_id not added: " + e);
        	}
        }
	}
}
