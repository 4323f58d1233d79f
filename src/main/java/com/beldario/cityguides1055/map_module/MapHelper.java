/*
 * Helpers for markers stored as string maps. getPointTypeByServerId resolves a point's map name in
 * two lookups: server_id to map_id in the markers table, then map_id to map_name in the map list.
 * Any step that finds nothing gives an empty string. sortData wraps each marker in a MarkersSorted
 * with its distance and recommended flag. It sets the shared static sort type from preferences and
 * sorts the array.
 */
package com.beldario.cityguides1055.map_module;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.database.MapListDb;
import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.Settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class MapHelper {

	/**
	 * Null when the no-argument constructor is used; sortData then uses sort type 0.
	 */
	MyPreferencesManager myPreferencesManager;

	public MapHelper() {}
	
	public MapHelper(MyPreferencesManager myPreferencesManager) {
		this.myPreferencesManager = myPreferencesManager;
	}
	
	/**
	 * Returns 0.0 for a null item, a missing key or unparseable text, so 0.0 cannot be told apart
	 * from a real coordinate.
	 */
	protected double getLongitudeFromHashMap(HashMap<String, String> item) {
		double longitude = 0.0;
		String longitudeStr;
		if (item != null) {
			longitudeStr = item.get("longitude");
			if (longitudeStr != null) {
				try {
					longitude = Double.parseDouble(longitudeStr);
				} catch (NumberFormatException e) {
				}
			}
		}
		return longitude;
	}

	protected double getLatitudeFromHashMap(HashMap<String, String> item) {
		double latitude = 0.0;
		String latitudeStr;
		if (item != null) {
			latitudeStr = item.get("latitude");
			if (latitudeStr != null) {
				try {
					latitude = Double.parseDouble(latitudeStr);
				} catch (NumberFormatException e) {
				}

			}
		}
		return latitude;
	}
	
	public String getPointTypeByServerId(Context c, String serverId){
		
		String pointType = "";
		
		Settings settings = new Settings();
		String dbFileName = settings.getDbFileName(c);
		
		// Opened before the serverId check, so it is closed at the end even for a null or empty
		// id.
		MarkersDb markersDb = new MarkersDb(c, dbFileName);
		
		if (serverId != null && !serverId.equals("")) {

			String [] paramsForMarker = new String[1];					
			paramsForMarker[0] = "map_id";
			
			// If several markers share the server_id, only the first one's map_id is used.
			SparseArray<HashMap<String, String>> markers = markersDb.query(paramsForMarker, "server_id=?", new String[] { serverId });
			String mapId = "";
			
			if(markers.size() > 0){
				mapId = markers.get(0).get("map_id");
			}else{
				mapId = "";
			}
			
			if(!mapId.equals("")){
				DbManager mapListDb = new MapListDb(c, dbFileName);
				
				if (mapListDb.ensureTable()) {
	
					String [] paramsForMapList = new String[1];					
					paramsForMapList[0] = "map_name";
	
					SparseArray<HashMap<String, String>> mapNames = mapListDb.query(paramsForMapList, "map_id=?", new String[] { mapId }, null, null, null, null);
	
					if (mapNames.size() > 0) {
	
						pointType = mapNames.get(0).get("map_name");
	
					} else {
						pointType = "";
					}
	
				} else {
					pointType = "";
				}
	
				mapListDb.closeDatabase();

			}


		}
		
		markersDb.closeDatabase();
		
		return pointType;
		
	}

	public MarkersSorted[] sortData(Location lastLocation,SparseArray<HashMap<String, String>> data) {

		int sortType = 0;
		if(myPreferencesManager != null){
			sortType = myPreferencesManager.loadIntPreferences("maplist_sort_type");
			Log.d("MapHelper", "sortType = " + sortType);
		}
		
		MarkersSorted[] arr = null;
		
		if(data == null){
			
			arr = null;
			
		}else{
			
			if(data.size() < 300){
				
			}else{
				
				
			}

			arr = new MarkersSorted[data.size()];

			// sortType is static, so it governs every MarkersSorted comparison until the next
			// sortData call.
			MarkersSorted.sortType = sortType;
			
			for (int i = 0; i < data.size(); i++) {

				HashMap<String, String> item = data.get(i);

				Location itemLocation = new Location("itemLocation");
				// Float.valueOf throws on a missing or non-numeric coordinate, unlike the readers
				// above, and keeps only float precision.
				itemLocation.setLatitude(Float.valueOf(item.get("latitude")));
				itemLocation.setLongitude(Float.valueOf(item.get("longitude")));

				// distance in kilometres
				float distance = 0;
				if (lastLocation != null) {
					distance = lastLocation.distanceTo(itemLocation) / 1000;
				}

				boolean recommended = false;

				String recommendedValue = item.get("recommended");
				// Only the exact string 1 marks a marker as recommended; null or any other value
				// means not.
				if(recommendedValue != null){
		    		if(recommendedValue.equals("1")){
		    			recommended = true;
		    		}else{
		    			recommended = false;
		    		}
				}
				
				arr[i] = new MarkersSorted(item, distance, recommended);

			}

			// Sorts by the reverse of MarkersSorted's own comparison, whose rule depends on the
			// static sortType set above.
			Arrays.sort(arr, Collections.reverseOrder());

			Log.d("MapHelper", "markersUnSortedArray = " + arr.length);
			
			
		}

		return arr;

	}
	
}
