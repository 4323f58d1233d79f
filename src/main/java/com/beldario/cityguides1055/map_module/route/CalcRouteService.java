/*
 * Background service that computes walking distances between consecutive points of one route and
 * writes them to the route points table. Points are taken in my_order order, and each leg is
 * routed with a GraphHopper graph loaded from external storage on first use. When all legs are
 * done, a completion intent is broadcast so listeners can reload.
 */
package com.beldario.cityguides1055.map_module.route;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.beldario.cityguides1055.database.RoutePointsDb;
import com.beldario.cityguides1055.helper.MyPreferencesManager;

import java.io.File;
import java.util.HashMap;

public class CalcRouteService extends IntentService {
	
	final String LOG_TAG = "CalcRouteService";
	final String ROUTING_TYPE = "Foot";
	
	/**
	 * Loaded once by loadGraphStorage and reused for every leg while this service instance lives.
	 */
	GraphHopper tmpHopp;

	public CalcRouteService() {
		super("CalcRouteService");
	}

	/**
	 * Returns the routed distance as a string. If the graph cannot be loaded or routing throws, it
	 * returns an empty string, and that empty string is what gets stored.
	 */
	private String generateDistance(double fromLat, double fromLon, double toLat, double toLon) {
		String result = "";
		
		if (tmpHopp == null) {
			try {
				loadGraphStorage();
			} catch (Exception e) {
				Log.d(LOG_TAG, "Не удалось подключить карту");
				return result;
			}
		}

		try {
			Log.d(LOG_TAG, "fromLat= "+fromLat);
			Log.d(LOG_TAG, "fromLon= "+fromLon);
			Log.d(LOG_TAG, "toLat= "+toLat);
			Log.d(LOG_TAG, "toLon= "+toLon);
			
			GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon).
			        setAlgorithm("dijkstrabi").
			        putHint("instructions", false).
			        putHint("douglas.minprecision", 1);
			GHResponse resp = tmpHopp.route(req);

			double distance = resp.getDistance(); 

			result = String.valueOf(distance);
		} catch (Exception ex) {
			Log.d(LOG_TAG, "Ошибка при прокладке маршрута");
		}
		
		return result;
	}
	
	/**
	 * Инициализация файла с картой
	 */
	private void loadGraphStorage() {
		// The graph folder and file are named after the stored offline map name with ".zip"
		// removed, inside a fixed folder on external storage.
		MyPreferencesManager manager = new MyPreferencesManager(this);
		String mapName = manager.loadStringPreferences("offline_map_name");
		
		mapName = mapName.replaceAll(".zip", "");
		
		tmpHopp = new GraphHopper().forMobile();
		tmpHopp.setCHShortcuts("fastest");

		File folder;
		if ("car".equals(ROUTING_TYPE)) {
			Log.d(LOG_TAG, "Auto");
			folder = new File(Environment.getExternalStorageDirectory(), "/mobotex/");
		} else {
			Log.d(LOG_TAG, "Foot");
			folder = new File(Environment.getExternalStorageDirectory(), "/mobotex/"+mapName+"-gh/");
		}
		
		tmpHopp.load(new File(folder, mapName).getAbsolutePath());
		
		Log.d(LOG_TAG, "found graph " + tmpHopp.getGraph().toString() + ", nodes:" + tmpHopp.getGraph().getNodes());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(LOG_TAG, "Начинаем расчет растояния");
		
		String mapId = intent.getStringExtra("mapId");
		
		if (mapId !=null) {
			RoutePointsDb db = new RoutePointsDb(this);
			
			SparseArray <HashMap <String, String>> points = db.query(new String[]{"name", "id", "latitude", "longitude"}, "map_id=?", new String[]{mapId}, "my_order ASC");
			// Each point stores the distance to the next one, and the last point wraps to the
			// first. For points A, B, C the rows get A to B, B to C and C to A.
			for (int i=0; i<points.size(); i++) {
				HashMap<String, String> point = points.get(i);
				HashMap<String, String> nextPoint = null;
				if (i+1<points.size()) {
					nextPoint = points.get(i+1);
				} else {
					nextPoint = points.get(0);
				}
				
				String distance = generateDistance(Double.valueOf(point.get("latitude")),
						Double.valueOf(point.get("longitude")), 
						Double.valueOf(nextPoint.get("latitude")), 
						Double.valueOf(nextPoint.get("longitude")));
				
				ContentValues c = new ContentValues();
				c.put("distance", distance);
				Log.d(LOG_TAG, "От "+point.get("name"));
				Log.d(LOG_TAG, "до "+nextPoint.get("name"));
				Log.d(LOG_TAG, "растояние равно= "+distance);
				db.update(c, "id=?", new String[]{point.get("id")});
			}
			
			// The last point's distance is then overwritten with 0, so in the A, B, C example C
			// ends with 0 rather than C to A.
			if (points.size() > 0) {
				HashMap<String, String> lastPoint = points.get(points.size()-1);
				ContentValues c = new ContentValues();
				c.put("distance", 0);
				db.update(c, "id=?", new String[]{lastPoint.get("id")});
			}
			db.close();
			
			// The broadcast is sent whenever mapId is present, even when the route has no points.
			Intent i = new Intent("com.beldario.CALC_DISTANCE_BTW_MARKERS_COMPLETE");	
			sendBroadcast(i);
		}
	}

}
