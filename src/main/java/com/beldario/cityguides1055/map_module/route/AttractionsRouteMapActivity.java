/*
 * Map screen that lists the markers of one map, found through the intent's type_id and optionally
 * narrowed by a name search, sorted against the last known location. getAllMarkers fills the
 * inherited data field, and setMyAdapter builds the list adapter from it. onResume re-sorts the
 * same data with the stored location and refreshes the list.
 */
package com.beldario.cityguides1055.map_module.route;

import android.content.Intent;
import android.location.Location;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.MapListDb;
import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.map_module.CircleSmallView;
import com.beldario.cityguides1055.map_module.CircleView;
import com.beldario.cityguides1055.map_module.SuperMapActivity;

import java.util.HashMap;

public class AttractionsRouteMapActivity extends SuperMapActivity {
	
	final String LOG_TAG = "AttractionsRouteMapA";
	public final String MAP_TYPE = "Editable"; 
	public final boolean isRoute = true;
	public String textQuery = null;
	private Location lastLocation;
	
	public FavoriteRouteAdapter markersAdapter;
	
	/**
	 * mapType is set in the constructor so the value is in place before any superclass lifecycle
	 * method reads it.
	 */
	public AttractionsRouteMapActivity() {
		mapType = MAP_TYPE;
	}
	
	/**
	 * Fills in a default title only when the intent carries no title extra.
	 */
	@Override
	public void setActionBarTitle() {
		Intent i = getIntent();
		String title = i.getStringExtra("title");
		
		if (title == null) {
			ActionBar bar = getSupportActionBar();
			if (bar != null) {
				bar.setTitle(getString(R.string.default_favorite));
			}
		}
	}
	
	/**
	 * Resolves the map through MapListDb by the intent's type_id and takes the first match. With
	 * no match the map id stays the empty string, and the marker query is run with that value.
	 * Results are ordered by id and also stored in data.
	 */
	@Override
	protected SparseArray <HashMap <String, String>> getAllMarkers() {
		boolean fulltext = false;
		
		if ((textQuery != null) && (!textQuery.equals(""))) {
			fulltext = true;
			if ((textQueryTv != null) && (textQueryLayout !=null)) {
				textQueryTv.setText(textQuery);
				textQueryLayout.setVisibility(View.VISIBLE);
				textQueryLayout.bringToFront();
			}
		} else {
			if (textQueryLayout !=null) {
				textQueryLayout.setVisibility(View.GONE);
			}
		}
		
		Intent i = getIntent();
		String typeId = i.getStringExtra("type_id");
		
		MapListDb db = new MapListDb(this, mainDbFileName);
		SparseArray <HashMap <String, String>> maps = db.query(new String[]{"map_id"}, "type_id=?", new String[]{typeId});
		db.close();
		String mapId = "";
		if (maps.size() > 0) {
			mapId = maps.get(0).get("map_id");
		}
		
		MarkersDb markersDb = new MarkersDb(this, mainDbFileName);
		String[] cols = new String[]{"latitude", "longitude", "name", 
				"icon_url", "server_id", "more_info_url", 
				"favorite", "id", 
				"map_id", "map_name"};
		
		if (fulltext) {
			// Matches the query as typed and with its first letter uppercased, so "park" finds
			// names containing "park" or "Park".
			String capital = textQuery.substring(0, 1).toUpperCase()+textQuery.substring(1);
			data = markersDb.query(cols, "map_id=? AND (name LIKE ? OR name LIKE ?)", new String[]{mapId, "%"+textQuery+"%", "%"+capital+"%"}, null, null, "id", null);
		} else {
			data = markersDb.query(cols, "map_id=?", new String[]{mapId}, null, null, "id", null);
		}
		
		markersDb.close();
		
		return data;
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.map_listview, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		
	    switch (item.getItemId()) {
	        case R.id.map_favorite_list_action_bar_search:	
	        	showTextQueryDialog();
	            return true;
	       
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Keeps lastLoc for onResume. The circles and the adapter are replaced only when data holds at
	 * least one marker.
	 */
	@Override
	protected void setMyAdapter(Location lastLoc, CircleView bigCircle, CircleSmallView smallCircle) {
		
		this.lastLocation = lastLoc;
		Log.d(LOG_TAG, "data.size()= "+data.size());
		if ((data != null) && (data.size() > 0)) {
			hideCircles();
			showBigCircle(1);
			markersAdapter = new FavoriteRouteAdapter(this, mapHelper.sortData(lastLoc, data), easyTracker);
			if (lv != null)
			lv.setAdapter(markersAdapter);
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume");
		// The adapter exists only after setMyAdapter has run, so a resume before that skips the
		// refresh.
		if (markersAdapter!=null) markersAdapter.refreshListView(mapHelper.sortData(this.lastLocation, data));
	}
	
	@Override
	protected BaseAdapter getMarkersAdapter(){
		return markersAdapter;
	}
	
	@Override
	protected void showInfoWindow(HashMap<String, String> hash, View v, GoogleMap mMap){
		if (infoWindowHelper != null) {
			infoWindowHelper.showInfoWindowForFavoriteRoute(hash);
		}
	}
	
	@Override
	protected void hideInfoWindow(){
		if (infoWindowHelper != null) {
			infoWindowHelper.hideInfoWindow();
		}
	}

}
