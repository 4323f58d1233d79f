/*
 * Runs the shared map screen in favorites mode. getAllMarkers fills the inherited data field with
 * the compact-store rows flagged "1", and setMyAdapter lists them through FavoritesMarkersAdapter,
 * sorted against the given location. The last location is kept, so onResume and a successful
 * route-save result can re-sort the same data and refresh the list. Another result starts loading
 * routing data on the mapsforge fragment and waits for it on a background thread before routing
 * between the returned points. Info-window calls are forwarded to infoWindowHelper when it exists.
 */
package com.beldario.cityguides1055.map_module;

import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.TipTabActivity;
import com.beldario.cityguides1055.map_module.route.RouteActivity;

import java.util.HashMap;

public class FavoriteMapActivity extends SuperMapActivity {

    final String LOG_TAG = "FavoriteMapActivity";

    public final String MAP_TYPE="Editable";

    /**
     * Request code checked in onActivityResult; a RESULT_OK reply re-sorts data and refreshes the
     * list.
     */
    public final int SAVE_POINT_IN_ROUTE = 5444;


    private FavoritesMarkersAdapter markersAdapter;
    /**
     * Remembered from setMyAdapter, so that later refreshes sort by the same location.
     */
    private Location lastLocation;

    /**
     * Sets the inherited mapType before the superclass onCreate runs.
     */
    public FavoriteMapActivity() {
        mapType = MAP_TYPE;
    }

    @Override
    protected void showInfoWindow(HashMap<String, String> coordsHashMap, View mapView, GoogleMap googleMap) {
        if(infoWindowHelper != null) {
            infoWindowHelper.showInfoWindow(coordsHashMap, mapView, googleMap);
        }
    }

    @Override
    protected void hideInfoWindow() {
        if(infoWindowHelper != null) {
            infoWindowHelper.hideInfoWindow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showTip();
        setActionBarTitle();
    }

    private void showTip() {
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);
        // The tip opens only while the stored int for tip_tab_key_map is 0.
        boolean showTip = myPreferencesManager.loadIntPreferences("tip_tab_key_map") == 0;
        if (showTip) {
            Intent intent = new Intent(this, TipTabActivity.class);
            intent.putExtra("tip_key", 2);
            startActivity(intent);
        }
    }


    @Override
    public void setActionBarTitle() {
        String mTitle = getIntent().getStringExtra("title");
        // A missing or empty title extra selects the favorites title. Any other value selects the
        // generic map title instead of the passed text.
        if (mTitle == null || mTitle.equals("")) mTitle = getString(R.string.default_favorite);
        else mTitle = getString(R.string.default_map);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favorite, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When mDrawerToggle.onOptionsItemSelected returns true on Honeycomb or later, the item counts as handled and
        // nothing else runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            // The route action opens RouteActivity, after reporting the press to easyTracker.
            case R.id.favorite_route:
                easyTracker.send(MapBuilder.createEvent("favorites", "routes action bar", "loads", null).build());

                Intent intent = new Intent(this, RouteActivity.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Добавляет адаптер в список маркеров
     * @param myLocation
     * @param circleView
     * @param circleSmallView
     */
    @Override
    protected void setMyAdapter(Location myLocation, CircleView circleView, CircleSmallView circleSmallView) {
        // Stored before the size check, so onResume can re-sort even when this call builds no
        // adapter.
        this.lastLocation = myLocation;
        Log.d(LOG_TAG, "data.size()= " + data.size());
        if (data != null && data.size() > 0) {
            hideCircles();
            showBigCircle(1);
            // A new adapter is built only when favorites exist; with none, the circles and list
            // are left as they were.
            markersAdapter = new FavoritesMarkersAdapter(this, mapHelper.sortData(myLocation, data));
            if (lv != null) lv.setAdapter(markersAdapter);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        if(markersAdapter != null) {
            // Re-sorts the current data on every resume, so list changes made on other screens
            // show up without recreating the adapter.
            markersAdapter.refreshListView(mapHelper.sortData(lastLocation, data));
        }
    }

    /**
     * Обновить адаптер
     * @param requestCode Код запроса
     * @param resultCode result
     * @param data data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if(requestCode == SAVE_POINT_IN_ROUTE) {
            if (resultCode == RESULT_OK) {
                markersAdapter.refreshListView(mapHelper.sortData(lastLocation, this.data));
            }
        } else if(requestCode == ROUTING_REQUEST) {

            // Runs only when the route result is OK and the mapsforge fragment exists; the routing
            // type from the result selects the graph to load.
            if (resultCode == RESULT_OK && mapOsmForgeFragment != null) {
                mapOsmForgeFragment.loadGraphStorage(data.getStringExtra("routingType"));

                final Intent fdata = data;
                // Polls isReady once a second for at most 7 tries. readyToRoute is then called
                // whether or not loading finished, unless the thread is interrupted.
                new Thread() {
                    int x = 0;
                    public void run() {
                        while (!mapOsmForgeFragment.isReady() && x < 7) {
                            //Proveri ci je uspesno ucitavanje
                            try {
                                sleep(1000);
                                x++;
                            } catch (InterruptedException e) {
                                // An interrupt ends the wait without routing.
                                return;
                            }
                        }

                        // A missing coordinate extra defaults to 0.
                        mapOsmForgeFragment.readyToRoute(fdata.getDoubleExtra("startLat", 0), fdata.getDoubleExtra("startLng", 0), fdata.getDoubleExtra("endLat", 0), fdata.getDoubleExtra("endLng", 0));
                    }
                }.start();

            }
        }
    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        DbManager dbManager = new CompactMarkersDb(this);

        String nodesArray[] = new String[] {"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "description"};
        String where = "favorite=?";
        String[] whereArgs = new String[]{"1"};
        String orderBy = "id";
        // Also assigned to the inherited data field, which setMyAdapter, onResume and
        // onActivityResult sort afterwards.
        data = dbManager.query(nodesArray, where, whereArgs, null, null, orderBy, null);
        dbManager.closeDatabase();
        return data;
    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        // Null until setMyAdapter has found at least one favorite.
        return markersAdapter;
    }
}
