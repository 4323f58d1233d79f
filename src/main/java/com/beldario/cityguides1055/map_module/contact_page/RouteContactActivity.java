package com.beldario.cityguides1055.map_module.contact_page;

import android.util.SparseArray;

import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.database.RoutePointsDb;

import java.util.HashMap;

/**
 * The page of a point of a route day: the route_points row named by the "id" extra, completed like
 * any point's page.
 */
public class RouteContactActivity extends ContactPageActivity {

    @Override
    protected HashMap<String, String> readPoint() {
        DbManager db = new RoutePointsDb(this);
        SparseArray<HashMap<String, String>> rows = db.query(COLUMNS, "id=?", new String[]{String.valueOf(getIntent().getIntExtra("id", -1))});
        db.closeDatabase();
        return readPoint(rows.size() > 0 ? rows.get(0) : new HashMap<String, String>());
    }
}
