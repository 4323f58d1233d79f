/*
 * Points DbManager at the addr_search table of a caller-named file opened at schema version 1,
 * with no creation SQL.
 */
package com.beldario.cityguides1055.database;

import android.content.Context;

public class AddressSearchDb extends DbManager {

    public AddressSearchDb(Context context, String name) {
        super(context, name);
    }

    public String tableName() {
        return "addr_search";
    }

    public String createTableSql() {
        return null;
    }
}
