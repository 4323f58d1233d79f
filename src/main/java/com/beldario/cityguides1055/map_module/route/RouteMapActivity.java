/*
 * Shows one route's points on a map and in a list, lets the user add points chosen in other
 * screens, and keeps a header with total distance and travel times current. Points are read from
 * RoutePointsDb for mapId, sorted by my_order, into the inherited data field, and setMyAdapter
 * builds the list from them. Adding a point runs showDialog, then favoriteSelected or
 * attractionsSelected, which start a child activity with request code 464; onActivityResult then
 * copies the chosen marker into RoutePointsDb with the next my_order. After each change
 * calcDistanceBtwMarkers registers a receiver and starts CalcRouteService. When the service
 * broadcasts completion, the receiver refreshes the list, the header and the map route, then
 * unregisters itself.
 */
package com.beldario.cityguides1055.map_module.route;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.MapListDb;
import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.database.RoutePointsDb;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.VersionDb;
import com.beldario.cityguides1055.helper.IntentChooser;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.TipRightCornerActivity;
import com.beldario.cityguides1055.map_module.CircleSmallView;
import com.beldario.cityguides1055.map_module.CircleView;
import com.beldario.cityguides1055.map_module.SuperMapActivity;

import java.text.DecimalFormat;
import java.util.HashMap;

public class RouteMapActivity extends SuperMapActivity {

    final String LOG_TAG = "RouteMapActivity";
    public final String MAP_TYPE = "Route";
    /**
     * Both receivers are built in onCreate, and each unregisters itself after handling its
     * completion action. A new calculation therefore has to register the receiver again, as
     * calcDistanceBtwMarkers does.
     */
    BroadcastReceiver calcMarkersOrder, calcDistanceBtwMarkers;
    ProgressDialog pd;
    /**
     * Created in setMyAdapter only when data has at least one row, so it stays null for an empty
     * route; onActivityResult relies on that to decide between refreshing and building the list.
     */
    public RouteItemsAdapter adapter;
    /**
     * Inflated in setMyAdapter and null until then, which is why setNewDistanceInHeader checks
     * each one before writing.
     */
    TextView headerDistance, headerCarTime, headerFootTime;
    /**
     * Kept so the single-choice click handler can close the picker it belongs to.
     */
    AlertDialog alertDialog = null;

    public RouteMapActivity() {
        // Runs before any lifecycle method, so the inherited mapType already holds "Route" when
        // the superclass onCreate executes.
        mapType = MAP_TYPE;
    }

    /**
     * Refills the inherited data field with this route's points in my_order order and returns it.
     * If the database does not open, data keeps its previous contents. The list fragment, when
     * present, re-checks its empty-state text afterwards.
     */
    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        RoutePointsDb routePointsDb = new RoutePointsDb(this);
        if (routePointsDb.open()) {
            data = routePointsDb.query(RoutePointsDb.columns, "map_id=?", new String[]{mapId}, null, null, "my_order ASC", null);
        }
        routePointsDb.close();
        if (mapListViewFragment != null)
            mapListViewFragment.checkNoItemsText();

        return data;
    }

    // the day's points read again, for InfoWindowHelper after a delete
    public SparseArray<HashMap<String, String>> getData() {
        return getAllMarkers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showTip();


        // Определяем BroadcastReceiver для расчета порядка прхода точек
        calcMarkersOrder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handles both the completion and the error action, and unregisters itself and
                // dismisses pd in either case. On success it also refreshes the list and starts a
                // distance recalculation, because a new visiting order changes the distance of
                // each leg.
                String action = intent.getAction();
                // обновление данных
                if (action.equals("com.beldario.CALC_MARKERS_ORDER_COMPLETE")) {
                    Log.d(LOG_TAG, "Закончили расчет порядка обхода точек");
                    if (adapter != null) {
                        adapter.refreshListView();
                        calcDistanceBtwMarkers();
                    }
                    if (calcMarkersOrder != null)
                        unregisterReceiver(calcMarkersOrder);
                    pd.dismiss();
                }
                // обновление данных
                if (action.equals("com.beldario.CALC_MARKERS_ORDER_ERROR")) {
                    if (calcMarkersOrder != null)
                        unregisterReceiver(calcMarkersOrder);
                    pd.dismiss();
                }
            }
        };


        // Определяем BroadcastReceiver для расчета расстояния между маркерами
        calcDistanceBtwMarkers = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On completion it refreshes the list and the header, then redraws the route
                // distance on whichever map fragment exists, OSM or Google. Last it unregisters
                // itself so that the next calcDistanceBtwMarkers call can register it again.
                String action = intent.getAction();
                // обновление данных
                if (action.equals("com.beldario.CALC_DISTANCE_BTW_MARKERS_COMPLETE")) {
                    Log.d(LOG_TAG, "Закончили расчет расстояния между точками");
                    if (adapter != null) {
                        adapter.refreshListView();
                        setNewDistanceInHeader();
                    } else {
                        // no list yet: data is read again, so a list built later shows the
                        // stored distances
                        getAllMarkers();
                    }

                    // маршрут на карте
                    if (mapOsmForgeFragment != null)
                        mapOsmForgeFragment.showRouteDistance();

                    if (myMapFragment != null)
                        myMapFragment.showRouteDistance();

                    if (calcDistanceBtwMarkers != null)
                        unregisterReceiver(calcDistanceBtwMarkers);

                }
            }
        };


        // getAllDistance returns "0" when no distances are stored yet or the database does not
        // open, and in that case the calculation starts at once. For example, a route whose points
        // were saved without distances shows 0 km until the service reports completion.
        String allDistance = getAllDistance();
        Log.d(LOG_TAG, "allDistance= " + allDistance);
        if (allDistance.equals("0")) {
            Log.d(LOG_TAG, "Начали расчет расстояния");
            calcDistanceBtwMarkers();
        }

    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        // Null until setMyAdapter has built it for a non-empty route.
        return adapter;
    }

    @Override
    protected void setMyAdapter(Location location, CircleView circleBig, CircleSmallView circleSmall) {
        if (data != null) {
            if (data.size() > 0) {
                adapter = new RouteItemsAdapter(this, data);
                if (lv != null) {
                    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = inflater.inflate(R.layout.route_listview_header, null, false);

                    headerDistance = (TextView) v.findViewById(R.id.route_listview_header_distance);
                    headerCarTime = (TextView) v.findViewById(R.id.route_listview_header_car);
                    headerFootTime = (TextView) v.findViewById(R.id.route_listview_header_foot);

                    // Fills the header texts from the stored distances before the header is
                    // attached.
                    setNewDistanceInHeader();

                    lv.addHeaderView(v);
                    hideCircles();
                    showBigCircle(1);
                    lv.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Shows the total in km and estimates drive and walk times at 40 km/h and 5 km/h.
     * DecimalFormat may use a comma as the decimal separator in some locales, so the comma is
     * replaced with a dot before parsing. A value that cannot be parsed leaves distance at 0, and
     * both times then show -:--.
     */
    protected void setNewDistanceInHeader() {
        String allDistance = getAllDistance();
        if (headerDistance != null)
            headerDistance.setText(allDistance + " km.");

        double distance = 0;
        try {
            distance = Double.parseDouble(allDistance.replace(",", "."));
        } catch (Exception e) {
        }

        String carTime = "-:--";
        String footTime = "-:--";

        if (distance != 0) {
            // Minutes equal km divided by speed, times 60. For example, 12.5 km gives 18.75
            // minutes by car and 150 minutes on foot.
            double carTimeD = (distance / 40) * 60; // 40 km per hour
            double footTimeD = (distance / 5) * 60; // 5 km per hour

            // The cast truncates to whole minutes before the value is split into hours and
            // zero-padded minutes, so 18.75 shows as 0:18 and 150 shows as 2:30.
            carTime = String.format("%d:%02d", ((int) carTimeD / 60), (int) carTimeD % 60);
            footTime = String.format("%d:%02d", ((int) footTimeD / 60), (int) footTimeD % 60);
        }


        if (headerCarTime != null)
            headerCarTime.setText(carTime);

        if (headerFootTime != null)
            headerFootTime.setText(footTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.route_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the list of sources: a fixed favorites entry at index 0, followed by the names of
     * maps whose type_id is one of the pointsType values. Choosing item i above 0 passes the
     * type_id of map row i - 1 as the type and itemsName[i] as the title.
     */
    public void showDialog() {
        final String[] pointsType = new String[]{
                "4",
                "3"
        };


        MapListDb mapListDb = new MapListDb(this, mainDbFileName);
        SparseArray<HashMap<String, String>> data = mapListDb.query(
                new String[]{"map_name", "type_id"},
                "type_id=? OR type_id=?",
                pointsType);
        mapListDb.close();

        // The array has one slot more than the query returned, to hold the favorites entry at
        // index 0. For example, two map rows give three items.
        final String[] itemsName = new String[data.size() + 1];
        for (int i = 0; i < itemsName.length; i++) {
            if (i == 0)
                itemsName[0] = getString(R.string.default_favorite);
            else
                itemsName[i] = (data.get(i - 1).get("map_name"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.default_source));
        // Passing -1 leaves no item preselected.
        builder.setSingleChoiceItems(itemsName, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // A single-choice list does not close on its own when an item is picked, so the
                // stored dialog is dismissed first.
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                if (item == 0)
                    favoriteSelected();
                else
                    attractionsSelected(data.get(item - 1).get("type_id"), itemsName[item]);
            }
        });
        alertDialog = builder.show();
    }

    /**
     * Sends an analytics event, then opens AttractionsRouteMapActivity with request code 464, the
     * code onActivityResult checks for. The map mode comes from a saved preference; if it is
     * empty, premium users get offline_map and everyone else gets online_map.
     */
    final void attractionsSelected(String typeId, String title) {
        easyTracker.send(MapBuilder
                .createEvent("route activity", "add", "add from attractions, action bar press", null).build()); // Event

        Intent intentAttrs = new Intent(this, AttractionsRouteMapActivity.class);
        String mapTrigger = myPreferencesManager.loadStringPreferences("map_trigger_for_add_point_to_route");
        if (mapTrigger.equals("")) {
            if (isUserPremium)
                mapTrigger = "offline_map";
            else
                mapTrigger = "online_map";

        }
        intentAttrs.putExtra("map_trigger", mapTrigger);
        intentAttrs.putExtra("type_id", typeId);
        intentAttrs.putExtra("title", title);
        startActivityForResult(intentAttrs, 464);
    }

    /**
     * Opens FavoriteRouteMapActivity only when at least one compact marker has favorite set to 1.
     * Otherwise it shows a dialog explaining why, with a button that opens the first map whose
     * type_id is "4" through IntentChooser.
     */
    final void favoriteSelected() {
        if (isFavoriteHavePoints()) {
            easyTracker.send(MapBuilder
                    .createEvent("route activity", "add", "add from favorites, action bar press", null).build()); // Event
            Intent intentFavorites = new Intent(this, FavoriteRouteMapActivity.class);
            if (isUserPremium)
                intentFavorites.putExtra("map_trigger", "offline_map");
            else
                intentFavorites.putExtra("map_trigger", "online_map");
            startActivityForResult(intentFavorites, 464);
        } else {
            easyTracker.send(MapBuilder
                    .createEvent("route activity", "add", "add from favorites, action bar press, no points in favorites", null).build()); // Event
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.add_at_least_one_point_to_favorites));
            builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    easyTracker.send(MapBuilder
                            .createEvent("route activity", "add", "add from favorites, action bar press, no points in favorites, ok pressed", null).build()); // Event
                }
            });
            builder.setNegativeButton(getString(R.string.go_to_attractions), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MapListDb mapListDb = new MapListDb(RouteMapActivity.this, mainDbFileName);
                    // Only the first matching row is used. With no rows, the button only closes
                    // the dialog.
                    SparseArray<HashMap<String, String>> data = mapListDb.query(new String[]{"map_id", "map_name"}, "type_id=?", new String[]{"4"});
                    mapListDb.close();
                    if (data.size() > 0) {
                        easyTracker.send(MapBuilder
                                .createEvent("route activity", "add", "add from favorites, action bar press, no points in favorites, go to attractions", null).build()); // Event
                        new IntentChooser(RouteMapActivity.this, "map", data.get(0).get("map_id"), data.get(0).get("map_name"));
                    }
                }
            });
            builder.show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.route_add:
                showDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns one more than the largest my_order in this route, or 0 for a route with no points.
     * Values that cannot be parsed count as 0. For example, orders 0, 1 and 3 give 4, so an
     * appended point always sorts last.
     */
    private int getMaxOrderId() {
        int maxId = 0;
        RoutePointsDb routePointsDb = new RoutePointsDb(this);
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

    private boolean isFavoriteHavePoints() {
        CompactMarkersDb compactDb = new CompactMarkersDb(this);
        SparseArray<HashMap<String, String>> favorites = compactDb.query(new String[]{"id"}, "favorite=?", new String[]{"1"});
        compactDb.close();
        return favorites.size() > 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (requestCode == 464 && resultCode == RESULT_OK) {
            String serverId = data.getStringExtra("search_server_id");

            easyTracker.send(MapBuilder
                    .createEvent("route activity", "route item list", "add point success, serverId=" + serverId + ", mapId=" + mapId + " for " + getString(R.string.app_name), null).build()); // Event

            int sqlite = 0;
            VersionDb version = new VersionDb(this, mainDbFileName);
            if (version.open()) {
                // Reads sqlite from the first version row; the value stays 0 when the table is
                // empty or does not open.
                SparseArray<HashMap<String, String>> versions = version.query(new String[]{"sqlite"});
                if (versions != null) {
                    if (versions.size() != 0)
                        sqlite = Integer.valueOf(versions.get(0).get("sqlite"));
                }
            }
            version.close();
            if (sqlite > 1) {

                // The marker columns copied into the new route point row.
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
                MarkersDb markersDb = new MarkersDb(this, mainDbFileName);
                SparseArray<HashMap<String, String>> selectedData = markersDb.query(
                        columns,
                        "server_id=?", new String[]{
                        serverId});
                markersDb.close();


                // The full marker table is searched first. The compact table is used only when the
                // full table has no row for this server id.
                if (selectedData != null && selectedData.size() > 0) {

                    // The HashMap row is copied key by key into ContentValues ready for insert.
                    ContentValues cv = new ContentValues();
                    for (String key : selectedData.get(0).keySet())
                        cv.put(key, selectedData.get(0).get(key));

                    Intent intent = getIntent();
                    if (intent != null) {
                        // The route id is taken from the url extra of the intent that started this
                        // activity; without that extra nothing is inserted.
                        String routeId = intent.getStringExtra("url");
                        if (routeId != null) {
                            cv.put("map_id", intent.getStringExtra("url"));
                            // route_id receives the same value that was just put into map_id.
                            cv.put("route_id", cv.getAsString("map_id"));
                            // Places the new point after all existing points of the route.
                            cv.put("my_order", getMaxOrderId());
                            RoutePointsDb db = new RoutePointsDb(this);
                            db.insert(cv);
                            db.close();

                            // A route that was empty has no adapter yet, so the data is reloaded
                            // and the list is built from scratch.
                            if (adapter != null)
                                adapter.refreshListView();
                            else {
                                getAllMarkers();
                                setMyAdapter(myLocationManager.getLocation(), null, null);
                            }
                            // The new point adds a leg, so the distances have to be recalculated.
                            calcDistanceBtwMarkers();

                        }
                    }
                } else {
                    CompactMarkersDb compactDb = new CompactMarkersDb(this);
                    // The compact table is searched only when it holds at least one row.
                    if (compactDb.count() >= 1) {

                        SparseArray<HashMap<String, String>> compactSelectedData = compactDb.query(
                                CompactMarkersDb.columns,
                                "server_id=?", new String[]{
                                serverId});

                        if (compactSelectedData != null) {
                            if (compactSelectedData.size() > 0) {

                                // Same conversion, insert and refresh as in the full-table branch,
                                // but using the compact marker row without its own id.
                                ContentValues cv = new ContentValues();
                                for (String key : compactSelectedData.get(0).keySet())
                                    cv.put(key, compactSelectedData.get(0).get(key));
                                cv.remove("id");

                                Intent intent = getIntent();
                                if (intent != null) {
                                    String routeId = intent.getStringExtra("url");
                                    if (routeId != null) {
                                        cv.put("map_id", intent.getStringExtra("url"));
                                        cv.put("route_id", cv.getAsString("map_id"));
                                        cv.put("my_order", getMaxOrderId());
                                        RoutePointsDb db = new RoutePointsDb(this);
                                        db.insert(cv);
                                        db.close();

                                        if (adapter != null)
                                            adapter.refreshListView();
                                        else {
                                            getAllMarkers();
                                            setMyAdapter(myLocationManager.getLocation(), null, null);
                                        }
                                        calcDistanceBtwMarkers();

                                    }
                                }
                            }
                        }
                    }
                    compactDb.close();

                }


            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
    }

    /**
     * Opens the add-point tip only while the saved counter is 0; this method does not change the
     * counter.
     */
    private void showTip() {
        MyPreferencesManager spManager = new MyPreferencesManager(this);
        int count = spManager.loadIntPreferences("tip_routes_key_add_point");
        if (count == 0) {
            Intent intent = new Intent(this, TipRightCornerActivity.class);
            intent.putExtra("tip_key", 1);
            startActivity(intent);
        }
    }

    /**
     * Starts CalcRouteService for this route; it is skipped when mapId is null.
     */
    private void startCalcService() {
        if (mapId != null) {
            Intent intent = new Intent(this, CalcRouteService.class);
            intent.putExtra("mapId", mapId);
            startService(intent);
        }
    }

    /**
     * The receiver is registered before the service starts, so the completion broadcast cannot
     * arrive before anything is listening for it.
     */
    public void calcDistanceBtwMarkers() {
        IntentFilter orderFilter = new IntentFilter();
        orderFilter.addAction("com.beldario.CALC_DISTANCE_BTW_MARKERS_COMPLETE");
        registerReceiver(calcDistanceBtwMarkers, orderFilter);
        startCalcService();
    }

    /**
     * Adds up the distance values stored for this route's points and divides by 1000 for the km
     * header, formatting with up to two decimals. Missing or unparsable values are skipped. For
     * example, 1200 and 850 give "2.05".
     */
    public String getAllDistance() {
        String distance = "0";
        RoutePointsDb routePointsDb = new RoutePointsDb(this);
        if (routePointsDb.open()) {
            SparseArray<HashMap<String, String>> data = routePointsDb.query(new String[]{
                            "id",
                            "distance"},
                    "map_id=?", new String[]{mapId});

            routePointsDb.close();

            if (data != null) {
                Double distanceD = 0d;
                for (int i = 0; i < data.size(); i++) {
                    HashMap<String, String> map = data.get(i);
                    try {
                        distanceD = distanceD + Double.parseDouble(map.get("distance"));
                    } catch (Exception ex) {
                        continue;
                    }
                }
                distance = new DecimalFormat("#.##").format(distanceD / 1000);
            }
        }

        return distance;
    }


    @Override
    protected void showInfoWindow(HashMap<String, String> markerData, View v, GoogleMap googleMap) {
        // Passes the whole route list along with the tapped marker's data.
        if (infoWindowHelper != null)
            infoWindowHelper.showInfoWindowForRoute(markerData, v, googleMap, data);
    }

    @Override
    protected void hideInfoWindow() {
        if (infoWindowHelper != null)
            infoWindowHelper.hideInfoWindow();
    }


    /**
     * Sets the generic routes title only when the intent has no title extra; otherwise the title
     * is left unchanged here.
     */
    @Override
    public void setActionBarTitle() {
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(getString(R.string.routes));
        }
    }
}
