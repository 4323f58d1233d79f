/*
 * Points DbManager at the version table of a caller-named file opened at version 1, with no
 * creation SQL.
 */
package com.beldario.cityguides1055.database;

import android.content.Context;

public class VersionDb extends DbManager {

	public VersionDb(Context context, String name) {
		super(context, name);
	}

	public String tableName() {
		return "version";
	}

	public String createTableSql() {
		return null;
	}
}
