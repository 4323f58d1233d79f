/*
 * Adds one marker to a route without opening a screen. Given a server id and a route id, it reads
 * the sqlite value from the version table and looks the marker up in the full marker table,
 * falling back to the compact table. A copy is then inserted into RoutePointsDb with the next
 * my_order. The database file name comes from Settings for the given context, and distances are
 * not recalculated here.
 */
package com.beldario.cityguides1055.map_module.route;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.database.RoutePointsDb;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.VersionDb;
import com.beldario.cityguides1055.helper.Settings;

import java.util.HashMap;

public class RoutePointSaveHelper {
    /**
     * Used to open every database helper this class creates.
     */
    Context context;
    final String LOG_TAG = "RoutePointSaveHelper";

    public RoutePointSaveHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns the largest my_order of the given route plus one, or 0 when the route has no points;
     * unparsable values count as 0. For example, orders 2 and 5 give 6.
     */
    private int getMaxOrderId(String mapId) {
        int maxId = 0;
        RoutePointsDb routePointsDb = new RoutePointsDb(context);
        SparseArray<HashMap<String, String>> data = routePointsDb.query(new String[]{"my_order"}, "map_id=?", new String[]{mapId});
        routePointsDb.close();
        if (data.size() != 0) {
            int maxOrder = 0;
            for (int i = 0; i < data.size(); i++) {
                int currentOrder = 0;
                HashMap<String, String> map = data.get(i);
                try {
                    currentOrder = Integer.parseInt(map.get("my_order"));
                } catch (Exception ex) {
                }

                if (currentOrder > maxOrder)
                    maxOrder = currentOrder;
            }
            maxId = maxOrder + 1;
        }
        return maxId;
    }

    /**
     * Does nothing when sqlite is 1 or lower, or when neither table has a row for the server id.
     * The full-table column list omits id, so the marker's own id is not copied into the route
     * row.
     */
    public void savePointByServerId(String search_server_id, String mapId) {
        Log.d(LOG_TAG, "search_server_id= " + search_server_id);

        String dbFileNameOfUserPackage = new Settings().getDbFileName(context);

        String serverId = search_server_id;
        int sqlite = 0;
        VersionDb version = new VersionDb(context, dbFileNameOfUserPackage);
        if (version.open()) {
            SparseArray<HashMap<String, String>> versions = version.query(new String[]{"sqlite"});
            if (versions != null) {
                if (versions.size() != 0)
                    sqlite = Integer.valueOf(versions.get(0).get("sqlite"));
            }
        }
        version.close();
        if (sqlite > 1) {

            String columns[] = new String[]{
                    "latitude",
                    "longitude",
                    "name",
                    "icon_url",
                    "server_id",
                    "more_info_url",
                    "favorite",

                    "map_id",
                    "author",
                    "gallery_author",
                    "gallery",
                    "user_point",
                    "address",
                    "description",
                    "tel_ext",
                    "website",
                    "email",
                    "opening_hours",

                    "descriptionAuthor",
                    "descriptionUrl",

                    "ratingPlus",
                    "ratingMinus"
            };
            MarkersDb markersDb = new MarkersDb(context, dbFileNameOfUserPackage);
            SparseArray<HashMap<String, String>> selectedData = markersDb.query(
                    columns,
                    "server_id=?", new String[]{
                    serverId});
            markersDb.close();


            // The compact table is searched only when the full marker table has no match.
            if (selectedData != null && selectedData.size() > 0) {

                // The HashMap row is copied key by key into ContentValues for the insert.
                ContentValues cv = new ContentValues();
                for (String key : selectedData.get(0).keySet())
                    cv.put(key, selectedData.get(0).get(key));


                cv.put("map_id", mapId);
                // route_id gets the same value as mapId, and my_order places the point after the
                // existing ones.
                cv.put("route_id", cv.getAsString("map_id"));
                cv.put("my_order", getMaxOrderId(mapId));
                RoutePointsDb db = new RoutePointsDb(context);
                db.insert(cv);
                db.close();

            } else {
                CompactMarkersDb compactDb = new CompactMarkersDb(context);
                // The compact table is queried only when it holds at least one row.
                if (compactDb.count() >= 1) {

                    SparseArray<HashMap<String, String>> compactSelectedData = compactDb.query(
                            CompactMarkersDb.columns,
                            "server_id=?", new String[]{
                            serverId});

                    if (compactSelectedData != null) {
                        if (compactSelectedData.size() > 0) {

                            ContentValues cv = new ContentValues();
                            for (String key : compactSelectedData.get(0).keySet())
                                cv.put(key, compactSelectedData.get(0).get(key));
                            // route_points makes its own id
                            cv.remove("id");


                            cv.put("map_id", mapId);
                            cv.put("route_id", cv.getAsString("map_id"));
                            cv.put("my_order", getMaxOrderId(mapId));
                            RoutePointsDb db = new RoutePointsDb(context);
                            db.insert(cv);
                            db.close();
                        }
                    }
                }
                compactDb.close();
            }
        }


    }
}
