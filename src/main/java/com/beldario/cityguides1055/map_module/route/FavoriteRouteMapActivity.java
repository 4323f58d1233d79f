/*
 * Map screen for favorite markers, built on SuperMapActivity, with its map type set to "Editable"
 * at construction. getAllMarkers loads only markers flagged as favorite into the shared data
 * field. setMyAdapter sorts them against the given location into a FavoriteRouteAdapter and
 * remembers that location. onResume sorts the same data against the remembered location again and
 * refreshes the list, so route changes made while the screen was away appear in the row labels.
 */
package com.beldario.cityguides1055.map_module.route;

import android.location.Location;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.database.VersionDb;
import com.beldario.cityguides1055.map_module.CircleSmallView;
import com.beldario.cityguides1055.map_module.CircleView;
import com.beldario.cityguides1055.map_module.SuperMapActivity;

import java.util.HashMap;

public class FavoriteRouteMapActivity extends SuperMapActivity {

	final String LOG_TAG = "FavoriteRouteMapAc-ty";

	private FavoriteRouteAdapter markersAdapter;

	public final String MAP_TYPE = "Editable";
	/**
	 * Kept so onResume can re-sort with the location last passed to setMyAdapter; it stays null
	 * until then.
	 */
	private Location lastLocation;

	public FavoriteRouteMapActivity() {
		mapType = MAP_TYPE;
	}
	
	@Override
	protected void setMyAdapter(Location location, CircleView myCircle,
			CircleSmallView circle) {
		lastLocation = location;
		Log.d(LOG_TAG, "data.size()= " + data.size());
		// An empty result leaves markersAdapter unset, and onResume then skips the refresh.
		if (data != null && data.size() > 0) {
			hideCircles();
			showBigCircle(1);

			markersAdapter = new FavoriteRouteAdapter(this,
					mapHelper.sortData(location, data), easyTracker);
			if (lv != null)
				lv.setAdapter(markersAdapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume");
		if (markersAdapter != null)
			markersAdapter.refreshListView(mapHelper
					.sortData(lastLocation, data));
	}
	
	@Override
	public void setActionBarTitle() {
		// The favorite title is applied only when the intent carries no "title" extra.
		if (getIntent().getStringExtra("title") == null) {
			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.setTitle(getString(R.string.default_favorite));
			}
		}
	}
		
	@Override
	protected void hideInfoWindow() {
		if (infoWindowHelper != null) {
			infoWindowHelper.hideInfoWindow();
		}
	}
	
	@Override
	protected void showInfoWindow(HashMap<String, String> item, View myLocation,
			GoogleMap mMap) {
		if (infoWindowHelper != null) {
			infoWindowHelper.showInfoWindowForFavoriteRoute(item);
		}
	}
	
	@Override
	protected BaseAdapter getMarkersAdapter() {
		return markersAdapter;
	}

	@Override
	protected SparseArray<HashMap<String, String>> getAllMarkers() {
		SparseArray<HashMap<String, String>> array = null;
		DbManager versionDb = new VersionDb(this, mainDbFileName);
		// Stays 0 when the version table is missing or empty, which selects the shorter column
		// list.
		int version = 0;
		if (versionDb.exists()) {
			array = versionDb.query(new String[] { "sqlite" });
			if (array != null && array.size() != 0) {
				version = Integer.valueOf(array.get(0).get("sqlite"));
			}
		}
		versionDb.close();
		
		String []columns;
		if (version > 1) {
			String []ar = {"latitude", "longitude", "name", "icon_url", "server_id", 
					"more_info_url", "favorite", "id", "map_id", "map_name", "descriptionAuthor", 
					"website", "ratingPlus", "ratingMinus", "author"};
			columns = ar;
		} else {
			String []ar = {"latitude", "longitude", "name", "icon_url", "server_id", 
					"more_info_url", "favorite", "id", "map_id", "map_name"};
			columns = ar;
		}
		DbManager markersDb = new CompactMarkersDb(this);
		// Only rows whose favorite equals "1" are loaded, and the result replaces the shared data
		// field that setMyAdapter and onResume sort.
		data = markersDb.query(new String[] { "latitude",
				"longitude", "name", "icon_url",
				"server_id", "more_info_url",
				"favorite", "id", "map_id",
				"map_name" }, "favorite=?",
				new String[] { "1" }, null, null, "id", null);
		markersDb.close();
		return data;

	}
}
