/*
 * Map screen for the Normal map type. It loads markers from local SQLite files, sorts them with
 * mapHelper.sortData against the last location, and feeds them to a MarkersAdapter list. It
 * forwards info-window calls to infoWindowHelper. getAllMarkers loads either one point by serverId
 * or all markers of mapId, optionally filtered by textQuery. The columns it asks for depend on the
 * schema version in the version table.
 */
package com.beldario.cityguides1055.map_module;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.database.VersionDb;

import java.util.HashMap;

public class MapActivity extends SuperMapActivity {

	final String LOG_TAG = "MapActivity";
	
	/**
	 * Created only once data is non-empty; until then it is null and getMarkersAdapter returns
	 * null.
	 */
	protected MarkersAdapter markersAdapter;
	public final String MAP_TYPE = "Normal";
	/**
	 * Location from the latest setMyAdapter call, reused by onResume so the refreshed list is
	 * sorted against the same point.
	 */
	private Location lastLocation;
	public String textQuery = null;
	
	public MapActivity() {
		super();

		mapType = MAP_TYPE;

	}
	
	@Override
	protected void setMyAdapter(Location lastLocation, CircleView circleView,
			CircleSmallView circleSmallView) {

		this.lastLocation = lastLocation;
		Log.d(LOG_TAG, "data.size()= " + (data != null ? data.size() : 0));
		
		// With no markers the circles are left untouched and the list is emptied.
		if (data != null && data.size() > 0) {
			
			hideCircles();
			showBigCircle(1);
			
			markersAdapter = new MarkersAdapter(MapActivity.this,
					mapHelper.sortData(lastLocation, data), circleView, circleSmallView);
			// lv may not exist yet; the adapter is kept anyway so onResume can refresh it.
			if (lv != null) {
				lv.setAdapter(markersAdapter);
			}
		} else if (lv != null) {
			markersAdapter = null;
			lv.setAdapter(null);
		}
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.d(LOG_TAG, "onResume");
		
		if(markersAdapter != null){
			
			log.info("Refresh ListView");
			
			// sortData rereads the maplist_sort_type preference, so a sort order changed while
			// paused is applied here.
			markersAdapter.refreshListView(mapHelper.sortData(lastLocation, data));
			
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		
		getMenuInflater().inflate(R.menu.map_listview, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.map_favorite_list_action_bar_search:
	            {
	            super.showTextQueryDialog();
	            return true;
	            }
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected BaseAdapter getMarkersAdapter() {
		return markersAdapter;
	}
	
	@Override
	public void setActionBarTitle() {

	}
	
	@Override
	protected void showInfoWindow(HashMap<String, String> item, final View mapView,
			GoogleMap googleMap) {
		if(infoWindowHelper != null){
			infoWindowHelper.showInfoWindow(item, mapView, googleMap);
		}
	}
	
	@Override
	protected void hideInfoWindow() {
		if(infoWindowHelper != null){
			infoWindowHelper.hideInfoWindow();
		}
	}
	
	@Override
	protected SparseArray<HashMap<String, String>> getAllMarkers() {
		
		String[] params;
		
		boolean isTextQuery = false;

		// An empty string counts as no query: the banner is hidden and all markers of the map are
		// loaded.
		if(textQuery != null && !textQuery.equals("")){
			
			isTextQuery = true;
		
			// The banner views may be absent; the query still applies and only the label is
			// skipped.
			if(textQueryTv != null && textQueryLayout != null){
				textQueryTv.setText(textQuery);
				textQueryLayout.setVisibility(View.VISIBLE);
				textQueryLayout.bringToFront();
			}
			
		}else{
			
			if(textQueryLayout != null){
				textQueryLayout.setVisibility(View.GONE);
			}
			
		}
		
		// check db version

		DbManager db = new VersionDb(MapActivity.this, mainDbFileName);
		SparseArray<HashMap<String, String>> markers = null;

		String dbVersion_key = "sqlite";
		int curDbVersion = 0;

		if (db.ensureTable()) {
			String[] arrColumns = new String[1];
			arrColumns[0] = dbVersion_key;

			markers = db.query(arrColumns);
			if (markers != null && markers.size() != 0) {

				curDbVersion = Integer.valueOf(markers.get(0).get(dbVersion_key));
			}
		}
		// Closed before the marker databases are opened, also on the path where ensureTable fails.
		db.closeDatabase();
		
		// Versions above 1 also request author, website and rating columns; otherwise only the 10
		// base columns are read.
		if(curDbVersion > 1){	
			
			// These two column lists are used only by the serverId lookup; both other branches
			// replace params with 11 columns ending in recommended.
			params = new String[15];
			
			params[0] = "latitude";
			params[1] = "longitude";
			params[2] = "name";
			params[3] = "icon_url";
			params[4] = "server_id";
			params[5] = "more_info_url";
			params[6] = "favorite";
			params[7] = "id";
			params[8] = "map_id";
			params[9] = "map_name";
			
			params[10] = "descriptionAuthor";
			params[11] = "website";
			params[12] = "ratingPlus";
			params[13] = "ratingMinus";
			params[14] = "author";
			
		}else{
			
			params = new String[10];
			
			params[0] = "latitude";
			params[1] = "longitude";
			params[2] = "name";
			params[3] = "icon_url";
			params[4] = "server_id";
			params[5] = "more_info_url";
			params[6] = "favorite";
			params[7] = "id";
			params[8] = "map_id";
			params[9] = "map_name";
			
		}

		DbManager mdb = new MarkersDb(MapActivity.this, mainDbFileName);
		DbManager compactMdb = new CompactMarkersDb(MapActivity.this);

		String [] paramsForCompact = new String[11];
		
		paramsForCompact[0] = "latitude";
		paramsForCompact[1] = "longitude";
		paramsForCompact[2] = "name";
		paramsForCompact[3] = "icon_url";
		paramsForCompact[4] = "server_id";
		paramsForCompact[5] = "more_info_url";
		paramsForCompact[6] = "favorite";
		paramsForCompact[7] = "id";
		paramsForCompact[8] = "map_id";
		paramsForCompact[9] = "map_name";
		
		paramsForCompact[10] = "recommended";
		
		// A single point: the compact table is tried first and the main markers table only when it
		// returns no rows; rows are ordered by id.
		if (serverId != null) {
			
			data = compactMdb.query(paramsForCompact, "server_id=?",
					new String[] { serverId }, null, null, "id", null);

			if (data.size() == 0) {

				data = mdb.query(params, "server_id=?", new String[] { serverId }, null, null,
						"id", null);


			}			
			
		} else {
			
			if(isTextQuery){
				
				params = new String[11];
				
				params[0] = "latitude";
				params[1] = "longitude";
				params[2] = "name";
				params[3] = "icon_url";
				params[4] = "server_id";
				params[5] = "more_info_url";
				params[6] = "favorite";
				params[7] = "id";
				params[8] = "map_id";
				params[9] = "map_name";
				
				params[10] = "recommended";
				
				// The query is matched as typed and with its first letter upper-cased, e.g. 'park'
				// searches '%park%' and '%Park%'; substring needs a non-empty query, which the
				// check above ensures.
				String firstCapLetter = textQuery.substring(0, 1).toUpperCase() + textQuery.substring(1);
				
				data = mdb.query(params, "map_id=? AND (name LIKE ? OR name LIKE ?)",
						new String[] { mapId, "%" + textQuery + "%", "%" + firstCapLetter + "%" }, null, null,
						"id", null);
			}else{
				
				params = new String[11];
				
				params[0] = "latitude";
				params[1] = "longitude";
				params[2] = "name";
				params[3] = "icon_url";
				params[4] = "server_id";
				params[5] = "more_info_url";
				params[6] = "favorite";
				params[7] = "id";
				params[8] = "map_id";
				params[9] = "map_name";
				
				params[10] = "recommended";
				
				data = mdb.query(params, "map_id=?",
						new String[] { mapId }, null, null,
						"id", null);
				
			}
			
		}

		// Both connections are closed before returning; the result also stays in the inherited
		// data field that setMyAdapter and onResume use.
		mdb.closeDatabase();
		compactMdb.closeDatabase();

		return data;
	}


}
