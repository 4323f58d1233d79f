/*
 * Shows an offline vector map with the host's points and draws GraphHopper routes on it. The host,
 * a SuperMapActivity, supplies the map name, the point data and the info window. onCreateView
 * builds the tile layer and the location overlay. Each onResume then rebuilds the markers, picks
 * the camera, starts route drawing on route screens and turns location on. Routing uses one
 * GraphHopper instance, tmpHopp, which the background loader in loadGraphStorage fills and worker
 * threads read once isReady() is true, so a load must be started before calcPath or
 * calcPathForGuide can draw anything.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.android.GHAsyncTask;
import com.graphhopper.util.PointList;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.helper.GeoPoint;
import com.beldario.cityguides1055.helper.Helper;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides1055.map_module.helper.MarkerIconHelper;
import com.beldario.cityguides1055.map_module.route.FavoriteRouteMapActivity;
import com.beldario.cityguides1055.map_module.route.RouteMapActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * The offline vector map: mapsforge MapView over /mobotex/<name>-gh/<name>.map, the points of the
 * host as markers, my position, a long press adds a user point, and routes computed with the
 * GraphHopper graph of the same archive (car graph in <name>-gh/, foot graph in <name>-gh/<name>-gh/).
 */
public class MapOsmForgeFragment extends Fragment {

	final String LOG_TAG = "MapOsmForgeFragment";

	/**
	 * Set in onAttach; the cast there fails at once if the host is not a SuperMapActivity.
	 */
	SuperMapActivity superMapActivity;
	Logger log = Helper.getMyLog(MapOsmForgeFragment.class.getName());
	MyPreferencesManager myPreferencesManager;
	MarkerIconHelper markerIconHelper;

	View fragmentView;
	MapView mapView;
	TileCache tileCache;
	TileRendererLayer tileRendererLayer;
	MyLocationOverlay myLocationOverlay;

	// markers of the host's data; the last selected one and its normal icon
	List<Marker> markers = new ArrayList<Marker>();
	/**
	 * Marker whose icon was swapped for the selected pin; a later miss in a marker tap restores
	 * its normal icon.
	 */
	Marker lastMarker;
	HashMap<String, String> lastItem;
	Bitmap lastBitmap;
	/**
	 * Layer index of the first marker, taken as the layer count just before the markers are added;
	 * used to redraw after a marker icon is restored.
	 */
	int markersLayerIndex;

	// routing
	GraphHopper tmpHopp;
	/**
	 * Volatile because worker threads poll it through isReady() while the loader task changes it;
	 * tmpHopp above is replaced by each loadGraphStorage call, so the newest load wins.
	 */
	volatile boolean prepareInProgress = false;
	/**
	 * Counts the tries of the current load; reset to 0 when a load ends, whether it failed or not.
	 */
	int loadAttempts = 0;
	/**
	 * Only set while still null, so a reattached fragment keeps the map name it had.
	 */
	String mapFileName;
	/**
	 * readyToRoute appends each found response; deleteRoute clears it together with the lines.
	 */
	List<GHResponse> myResponseList = new ArrayList<GHResponse>();
	List<Polyline> routeLines = new ArrayList<Polyline>();
	View routingInfo;
	View deleteIcon;
	View routeLoader;
	TextView routingText;

	/**
	 * True until the first onResume and again after each onStop.
	 */
	public boolean isFragmentStopped = true;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(LOG_TAG, "onAttach");
		superMapActivity = (SuperMapActivity) activity;
		markerIconHelper = new MarkerIconHelper(activity);
		myPreferencesManager = new MyPreferencesManager(activity);
		if (mapFileName == null) {
			mapFileName = superMapActivity.getMapFileName();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The graphic factory must exist before convertToBitmap and createPaint are used below and
		// elsewhere in this fragment.
		if (AndroidGraphicFactory.INSTANCE == null) {
			AndroidGraphicFactory.createInstance(getActivity().getApplication());
		}
		fragmentView = inflater.inflate(R.layout.map_osm_forge_fragment, container, false);
		mapView = (MapView) fragmentView.findViewById(R.id.map_osm_forge_mapview);
		mapView.setClickable(true);

		routingInfo = fragmentView.findViewById(R.id.map_osm_forge_routing_info);
		routeLoader = fragmentView.findViewById(R.id.map_osm_forge_route_loader);
		routingText = (TextView) fragmentView.findViewById(R.id.map_osm_forge_routing_text);
		deleteIcon = fragmentView.findViewById(R.id.map_osm_forge_route_delete);
		deleteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				superMapActivity.easyTracker.send(MapBuilder.createEvent("map", "vector", "delete route", null).build());
				deleteRoute();
			}
		});

		// The cache is created before addTileLayer, which hands it to the tile renderer; the 1f
		// factor sizes it for one screen.
		tileCache = AndroidUtil.createTileCache(getActivity(), "mapcache",
				mapView.getModel().displayModel.getTileSize(), 1f,
				mapView.getModel().frameBufferModel.getOverdrawFactor());
		// Adds the map at layer 0 when the .map file exists; otherwise the map stays empty until
		// refreshMap finds the file.
		addTileLayer();
		myLocationOverlay = new MyLocationOverlay(getActivity(), mapView.getModel().mapViewPosition,
				AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.my_location_dot)));
		// Added after the tile layer, so the position dot is drawn above the map.
		mapView.getLayerManager().getLayers().add(myLocationOverlay);
		return fragmentView;
	}

	/**
	 * Loads the routing graph for "car" or another routing type in the background; isReady() is
	 * false until it is loaded. A failed load is tried again, three times in all.
	 */
	public void loadGraphStorage(final String routingType) {
		// Set before the task starts, so isReady() is already false for a calcPath started right
		// after this call.
		prepareInProgress = true;
		new GHAsyncTask<Void, Void, Path>() {
			@Override
			protected Path saveDoInBackground(Void... v) {
				// Trace: the first run takes it from 0 to 1 and fails, the retry takes it to 2 and
				// fails, the next to 3 and fails; 3 < 3 is false, so the third failure ends the
				// retries.
				loadAttempts++;
				prepareInProgress = true;
				tmpHopp = new GraphHopper().forMobile();
				tmpHopp.setCHShortcuts("fastest");

				// car graph lies directly in /mobotex/, foot graph in its own "-gh" folder
				File dir = null;
				if (routingType.equals("car")) {
					Log.d(LOG_TAG, "Auto");
					dir = new File(Environment.getExternalStorageDirectory(), "/mobotex/");
				} else {
					Log.d(LOG_TAG, "Foot");
					dir = new File(Environment.getExternalStorageDirectory(), "/mobotex/"
							+ mapFileName + "-gh/");
				}

				// For a routingType other than car and a mapFileName of city, the graph path becomes
				// <external storage>/mobotex/city-gh/city; for car it is <external storage>/mobotex/city.
				tmpHopp.load(new File(dir, mapFileName).getAbsolutePath());

				// GHAsyncTask keeps an exception thrown anywhere in saveDoInBackground, this log
				// included, for hasError() in onPostExecute.
				Log.d(LOG_TAG, "found graph " + tmpHopp.getGraph().toString() + ", nodes:" + tmpHopp.getGraph().getNodes());
				return null;
			}

			@Override
			protected void onPostExecute(Path arg) {
				if (super.hasError()) {
					Log.d(LOG_TAG, "An error happend while creating graph:" + super.getErrorMessage());
					if (loadAttempts < 3) {
						// The retry returns before the reset below, so prepareInProgress stays
						// true and waiting threads keep waiting during the next try.
						loadGraphStorage(routingType);
						return;
					}

				} else {
					Log.d(LOG_TAG, "Finished loading graph.");
				}
				// Reached on success or after the third failure; from here isReady() depends only
				// on tmpHopp holding a graph.
				loadAttempts = 0;
				prepareInProgress = false;
			}
		}.execute();
	}

	public boolean isReady() {
		// False while a load runs, before any load, or when the instance holds no graph.
		return !prepareInProgress && tmpHopp != null && tmpHopp.getGraph() != null;
	}

	final void addTileLayer() {
		File mapFile = new File(Environment.getExternalStorageDirectory(), "/mobotex/" + mapFileName + "-gh/" + mapFileName + ".map");
		// A missing file is not an error here: nothing is added and tileRendererLayer stays null,
		// which refreshMap checks for.
		if (!mapFile.exists()) {
			Log.d(LOG_TAG, "no map file " + mapFile);
			return;
		}
		tileRendererLayer = new TileRendererLayer(tileCache, new MapFile(mapFile), mapView.getModel().mapViewPosition, false, true, AndroidGraphicFactory.INSTANCE) {
			@Override
			public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
				// Only these two map screens create user points; on other hosts a long press does
				// nothing here.
				if (superMapActivity instanceof EasyMapActivity || superMapActivity instanceof MapActivity) {
					saveTempPointInUserDb(tapLatLong);
				}
				// Returning false leaves the long press unconsumed, so other layers can still react to it.
				return false;
			}
		};
		tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
		// Index 0 keeps the tiles under the markers, route lines and location overlay added later.
		mapView.getLayerManager().getLayers().add(0, tileRendererLayer);
	}

	/**
	 * Rebuilds the map layer, e.g. once the map archive has been unpacked.
	 */
	public void refreshMap() {
		if (tileRendererLayer != null) {
			// The old layer is removed and destroyed before a new one is made, so two tile layers
			// never stack.
			mapView.getLayerManager().getLayers().remove(tileRendererLayer);
			tileRendererLayer.onDestroy();
			tileRendererLayer = null;
		}
		addTileLayer();
	}

	/**
	 * Called from a worker thread: shows the busy routing panel and computes the route between the
	 * two points. A start outside the graph's area is reported.
	 */
	public void readyToRoute(final double fromLat, final double fromLon, final double toLat, final double toLon) {
		// Computed on the calling thread before the UI post; while the graph is not ready this is
		// false, so no outside-the-map warning is shown then.
		final boolean isCoordinatesWrong = isReady() && !tmpHopp.getGraph().getBounds().contains(fromLat, fromLon);
		superMapActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The delete icon is hidden and the loader shown while the request runs;
				// onPostExecute swaps them back on success.
				deleteIcon.setVisibility(View.GONE);
				routeLoader.setVisibility(View.VISIBLE);
				routingInfo.setVisibility(View.VISIBLE);
				new AsyncTask<Void, Void, GHResponse>() {
					// 1 - routing map not found, 2 - route not found
					int errorCode = 0;

					@Override
					protected GHResponse doInBackground(Void... v) {
						GHResponse ghResp = null;
						// A zero start latitude or longitude skips routing: the response stays
						// null and onPostExecute reports that no route was found.
						if (fromLat != 0 && fromLon != 0) {
							// IllegalStateException and NullPointerException are both
							// RuntimeExceptions, so they are caught before the general case to
							// keep their own codes.
							try {
								GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon)
										.setAlgorithm("dijkstrabi")
										.putHint("instructions", false).putHint("douglas.minprecision", 1);
								// If no graph was loaded yet, tmpHopp can still be null here; the
								// NullPointerException is caught below and ends as errorCode 2.
								ghResp = tmpHopp.route(req);
							} catch (IllegalStateException e) {
								log.log(Level.SEVERE, "IllegalStateException", e);
								errorCode = 1;
							} catch (NullPointerException e) {
								log.log(Level.SEVERE, "NullPointerException", e);
								errorCode = 2;
							} catch (RuntimeException e) {
								log.log(Level.SEVERE, "RuntimeException", e);
								errorCode = 2;
							}
						}

						return ghResp;
					}

					@Override
					protected void onPostExecute(GHResponse ghResp) {
						// The warning does not depend on the result, so a route may still be drawn
						// after it.
						if (isCoordinatesWrong) {
							Toast.makeText(superMapActivity, superMapActivity.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
						}
						if (ghResp != null && ghResp.isFound()) {

							Log.d(LOG_TAG, "calc success");
							superMapActivity.easyTracker.send(MapBuilder.createEvent("map", "vector", "end calc route success", null).build());
							// The camera moves to the destination, not to the start.
							mapView.getModel().mapViewPosition.setCenter(new LatLong(toLat, toLon));

							// Adding at index size appends the response to the end of the list.
							myResponseList.add(myResponseList.size(), ghResp);

							routingInfo.setVisibility(View.VISIBLE);
							deleteIcon.setVisibility(View.VISIBLE);
							routeLoader.setVisibility(View.GONE);
							createRoute(ghResp);
						} else {
							superMapActivity.easyTracker.send(MapBuilder.createEvent("map", "vector", "end calc route with error", null).build());
							// errorCode 1, from an IllegalStateException, reports a missing
							// routing map. Every other failure, including a null response from a
							// zero start coordinate, reports that no route was found. Both cases
							// clear earlier routes.
							if (errorCode == 1) {
								Toast.makeText(superMapActivity, superMapActivity.getString(R.string.routing_map_not_found), Toast.LENGTH_SHORT).show();
								deleteRoute();
							} else {
								Toast.makeText(superMapActivity, superMapActivity.getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
								deleteRoute();
							}
						}
					}
				}.execute();
			}
		});
	}

	/**
	 * Called from a worker thread right after loadGraphStorage: waits up to 7 seconds for the graph.
	 */
	public void calcPath(double fromLat, double fromLon, double toLat, double toLon) {
		int wait = 0;
		// Polls once a second, at most 7 times; readyToRoute runs afterwards even if the graph is
		// still not ready, and then reports the failure itself.
		while (!isReady() && wait < 7) {
			try {
				Thread.sleep(1000);
				wait++;
			} catch (InterruptedException e) {
				// An interrupt drops the request without any message.
				return;
			}
		}
		readyToRoute(fromLat, fromLon, toLat, toLon);
	}

	/**
	 * Draws the route line and shows its length in the routing panel.
	 */
	final void createRoute(GHResponse ghResp) {
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		// ARGB: an alpha of 200 out of 255 makes the blue line slightly see-through.
		paint.setColor(AndroidGraphicFactory.INSTANCE.createColor(200, 25, 118, 210));
		// 4 dp converted to pixels, so the line width looks the same across screen densities.
		paint.setStrokeWidth(Helper.dipToPixels(superMapActivity, 4));
		paint.setStyle(Style.STROKE);
		Polyline line = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
		PointList points = ghResp.getPoints();
		for (int i = 0; i < points.getSize(); i++) {
			line.getLatLongs().add(new LatLong(points.getLatitude(i), points.getLongitude(i)));
		}
		routeLines.add(line);
		mapView.getLayerManager().getLayers().add(line);
		// The distance is in metres: 2345.6 m gives 2.3456 and prints as 2.35, with the default
		// locale's decimal separator. Each call overwrites the text, so with several lines the
		// panel shows the one drawn last.
		routingText.setText(String.format("%.2f", ghResp.getDistance() / 1000) + " " + superMapActivity.getString(R.string.default_kilometers));
	}

	final void deleteRoute() {
		for (Polyline line : routeLines) {
			// Removes only the lines this fragment added; markers and tiles stay.
			mapView.getLayerManager().getLayers().remove(line);
		}
		routeLines.clear();
		myResponseList.clear();
		// Only the panel change is posted to the UI thread; the layer removal above runs on the
		// calling thread.
		superMapActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				routingInfo.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Route day: its length and the path between each point and the next (foot graph).
	 */
	public void showRouteDistance() {
		if (superMapActivity instanceof RouteMapActivity) {
			TextView distanceTextView = (TextView) fragmentView.findViewById(R.id.map_osm_forge_route_distance);
			distanceTextView.setVisibility(View.VISIBLE);

			String distanceString = ((RouteMapActivity) superMapActivity).getAllDistance();
			if (distanceString != null) {
				distanceTextView.setText(distanceString + " km.");
			}

			// Lines from an earlier resume are removed first, since onResume calls this method
			// every time.
			deleteRoute();
			// Starts the foot graph load; the threads below wait on isReady() for it.
			loadGraphStorage("foot");
			// One thread for each pair of consecutive points: with 4 points, threads route 0→1,
			// 1→2 and 2→3, and each one waits on its own.
			for (int i = 0; i + 1 < superMapActivity.data.size(); i++) {
				final HashMap<String, String> item = superMapActivity.data.get(i);
				final HashMap<String, String> finalNextItem = superMapActivity.data.get(i + 1);
				new Thread() {
					int x = 0;

					@Override
					public void run() {
						// wait up to 7 seconds for the routing graph
						while (!isReady() && x < 7)
							try {
								sleep(1000);
								x++;
							} catch (InterruptedException e) {
								return; // Finish current thread
							}
						// Called even after 7 failed waits; calcPathForGuide then returns without
						// drawing.
						calcPathForGuide(item, finalNextItem);
					}
				}.start();
			}
		}
	}

	/**
	 * Called from a worker thread: the path between two route points, drawn when found.
	 */
	final void calcPathForGuide(HashMap<String, String> item, HashMap<String, String> nextItem) {
		// Covers the case where the wait above ran out before the graph was loaded.
		if (!isReady()) {
			return;
		}
		try {
			// Double.valueOf throws on a missing or non-numeric coordinate; the RuntimeException
			// handler below then skips this pair.
			GHRequest req = new GHRequest(Double.valueOf(item.get("latitude")), Double.valueOf(item.get("longitude")),
					Double.valueOf(nextItem.get("latitude")), Double.valueOf(nextItem.get("longitude")))
					.setAlgorithm("dijkstrabi")
					.putHint("instructions", false).putHint("douglas.minprecision", 1);
			final GHResponse ghResp = tmpHopp.route(req);
			if (ghResp.isFound()) {
				// createRoute changes views and layers, so it runs on the UI thread while routing
				// stays on this worker.
				superMapActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						createRoute(ghResp);
					}
				});
			}
		} catch (RuntimeException e) {
			log.log(Level.SEVERE, "calcPathForGuide", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume");
		isFragmentStopped = false;
		// Markers are rebuilt on every resume, so data changed on other screens shows up.
		refreshAllMarkers();
		chooseMapCenter();
		showRouteDistance();
		// Location updates run only between onResume and onPause.
		myLocationOverlay.enableMyLocation(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "onPause");
		// The camera is saved before the fragment leaves the screen, so the next chooseMapCenter
		// can restore it.
		saveLastCoordinate();
		myLocationOverlay.disableMyLocation();
		hideInfoWindow();
	}

	@Override
	public void onStop() {
		super.onStop();
		isFragmentStopped = true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the map view's layers and caches; the next onCreateView builds a new view and
		// new layers.
		mapView.destroyAll();
	}

	/**
	 * The camera is kept in the same preferences as the online map uses.
	 */
	final void saveLastCoordinate() {
		if (mapView != null) {
			MapPosition position = mapView.getModel().mapViewPosition.getMapPosition();
			// Stored as floats, so positions keep only float precision.
			myPreferencesManager.saveFloatPreferences("last_latitude", (float) position.latLong.latitude);
			myPreferencesManager.saveFloatPreferences("last_longitude", (float) position.latLong.longitude);
			myPreferencesManager.saveIntPreferences("last_zoom", position.zoomLevel);
		}
	}

	/**
	 * Centre priority as on the online map: saved position for favorite routes, the data once, the
	 * saved position, the data, the default centre.
	 */
	public void chooseMapCenter() {
		double lastLatitude = myPreferencesManager.loadFloatPreferences("last_latitude");
		double lastLongitude = myPreferencesManager.loadFloatPreferences("last_longitude");
		int lastZoom = myPreferencesManager.loadIntPreferences("last_zoom");

		if (superMapActivity instanceof FavoriteRouteMapActivity) {
			// A 0 in any of the three values counts as no saved position.
			if ((lastLatitude != 0) && (lastLongitude != 0) && (lastZoom != 0)) {
				setMapFocus(new LatLong(lastLatitude, lastLongitude), lastZoom);
				return;
			}
		}

		if ((superMapActivity.data != null) && (superMapActivity.data.size() > 0) && (superMapActivity.isNeedMapCenter)) {
			// Cleared so that later resumes use the saved camera instead of centring on the data
			// again.
			superMapActivity.isNeedMapCenter = false;
			setMapCenterBetweenPoints();
		} else if ((lastLatitude != 0) && (lastLongitude != 0) && (lastZoom != 0)) {
			setMapFocus(new LatLong(lastLatitude, lastLongitude), lastZoom);
		} else {
			// Reached with no saved position: centre on the data, or on the default centre when
			// there is no data.
			setMapCenterBetweenPoints();
		}
	}

	final void setMapCenterBetweenPoints() {
		if ((superMapActivity.data != null) && (superMapActivity.data.size() > 0)) {
			// The host computes the centre; its altitude is used as the zoom.
			GeoPoint geoPoint = superMapActivity.calculateMapCenter();
			setMapFocus(new LatLong(geoPoint.getLatitude(), geoPoint.getLongitude()), geoPoint.getAltitude());
		} else {
			double lat = 0;
			double lon = 0;
			try {
				// A value that fails to parse leaves that coordinate, and any not yet read, at 0.
				lat = Double.valueOf(myPreferencesManager.loadStringPreferences("latitude_center"));
				lon = Double.valueOf(myPreferencesManager.loadStringPreferences("longitude_center"));
			} catch (NumberFormatException e) {
				Log.d(LOG_TAG, "no default centre");
			}
			// Two zoom levels closer than the host's centre zoom.
			setMapFocus(new LatLong(lat, lon), superMapActivity.getAltitudeForMapCenter() + 2);
		}
	}

	final void setMapFocus(LatLong latLong, int zoom) {
		if (mapView != null) {
			// The zoom is narrowed to a byte, the type MapPosition takes.
			mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(latLong, (byte) zoom));
		}
	}

	final void findMyLocation() {
		// The overlay's last fix comes first; the host's location manager is the fallback.
		Location location = myLocationOverlay.getLastLocation();
		if (location == null) {
			location = superMapActivity.myLocationManager.getLocation();
		}
		if (location != null) {
			// Zoom 15 for my own position.
			setMapFocus(new LatLong(location.getLatitude(), location.getLongitude()), 15);
		} else {
			Toast.makeText(superMapActivity, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
		}
	}

	public void refreshAllMarkers() {
		hideInfoWindow();
		Layers layers = mapView.getLayerManager().getLayers();
		// Old markers are removed before new ones are added, so repeated calls never stack
		// markers.
		for (Marker marker : markers) {
			layers.remove(marker);
		}
		markers.clear();
		// The selection is cleared because the old marker objects are gone.
		lastMarker = null;
		lastItem = null;
		addMarkersToMap();
	}

	final void addMarkersToMap() {
		// Without data only the markers removed above are gone; nothing new is added.
		if (superMapActivity.data == null) {
			return;
		}
		Layers layers = mapView.getLayerManager().getLayers();
		// Taken before anything is added, so it is the layer index of the first marker.
		markersLayerIndex = layers.size();
		for (int i = 0; i < superMapActivity.data.size(); i++) {
			final HashMap<String, String> item = superMapActivity.data.get(i);
			double latitude;
			double longitude;
			try {
				latitude = Double.valueOf(item.get("latitude"));
				longitude = Double.valueOf(item.get("longitude"));
			} catch (RuntimeException e) {
				// A row whose coordinates are missing or not numbers is skipped and gets no
				// marker.
				continue;
			}
			final Context context = getActivity();
			Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(markerIconHelper.getDrawableIcon(item));
			// The vertical offset of minus half the icon height lifts the icon so its bottom edge
			// sits on the point.
			Marker marker = new Marker(new LatLong(latitude, longitude), bitmap, 0, -bitmap.getHeight() / 2) {
				@Override
				public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
					// A hit selects this marker and consumes the tap, so no other layer handles
					// it.
					if (contains(layerXY, tapXY)) {
						selectMarker(context, this, item);
						return true;
					} else {
						if (superMapActivity.infoWindowHelper != null) {
							hideInfoWindow();
						}
						// On a miss the last selected marker gets its normal icon back in place of
						// the selected pin.
						if (lastMarker != null && lastItem != null) {
							Drawable drawable = markerIconHelper.getDrawableIcon(lastItem);
							// The bitmap swap only happens on Honeycomb or later. The reference count is
							// raised because mapsforge bitmaps are reference counted and the marker keeps this
							// one.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								lastBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
								lastBitmap.incrementRefCount();
								lastMarker.setBitmap(lastBitmap);
							}
							final Layers layers = mapView.getLayerManager().getLayers();
							// The index is checked against the layer count so that a layers list without the
							// markers layer is not read out of range.
							if (layers.size() > markersLayerIndex) {
								layers.get(markersLayerIndex).requestRedraw();
							}

						}
					}
					// These logs run only on a miss, since a hit returns earlier.
					Log.d(LOG_TAG, "NO point viewPosition= " + layerXY.toString());
					Log.d(LOG_TAG, "NO point tapPoint= " + tapXY.toString());
					return false;
				}
			};
			markers.add(marker);
			layers.add(marker);

			if (superMapActivity.data.size() == 1) {
				// With exactly one point it is selected at once, which opens its info window
				// without a tap.
				selectMarker(context, marker, item);
			}
		}
	}

	final void selectMarker(Context context, Marker marker, HashMap<String, String> item) {
		// The info window opens first, then the selected pin replaces this marker's icon; a later
		// miss restores the normal icon.
		superMapActivity.showInfoWindow(item, mapView, null);
		lastMarker = marker;
		lastItem = item;
		marker.setBitmap(AndroidGraphicFactory.convertToBitmap(context.getResources().getDrawable(R.drawable.selected_pin)));
		marker.requestRedraw();
	}

	final void hideInfoWindow() {
		// Null before onAttach, so a call at that point does nothing.
		if (superMapActivity != null) {
			superMapActivity.hideInfoWindow();
			showCircles();
		}
	}

	private void showCircles() {
		// as on the online map: only EasyMapActivity also gets the big circle
		superMapActivity.hideCircles();
		superMapActivity.showFirstSmallCircle(View.VISIBLE);
		superMapActivity.showSecondSmallCircle(View.VISIBLE);
		if (superMapActivity instanceof EasyMapActivity) {
			superMapActivity.showBigCircle(View.VISIBLE);
		}
	}

	/**
	 * Long press: a user point in user_db (like the online map), shown alone and opened for naming.
	 */
	final void saveTempPointInUserDb(LatLong latLong) {
		DbManager dbManager = new CompactMarkersDb(superMapActivity);
		ContentValues cv = new ContentValues();
		// Any int, negative ones included; the same number is handed to the host as serverId
		// below.
		int serverCode = new Random().nextInt();
		cv.put("server_id", serverCode);
		// For example, 55.751234 and 37.617891 give "55.7512, 37.6179", with the default locale's
		// decimal separator.
		cv.put("name", String.format("%.4f", latLong.latitude) + ", " + String.format("%.4f", latLong.longitude));
		cv.put("country", "");
		cv.put("city", "");
		cv.put("address", "");
		cv.put("icon_url", "");
		cv.put("latitude", latLong.latitude);
		cv.put("longitude", latLong.longitude);
		cv.put("more_info_url", "");
		cv.put("favorite", 0);
		cv.put("user_point", 1);
		cv.put("description", "");
		// The new row id is kept for the naming screen opened below.
		final long id = dbManager.insert(cv);
		dbManager.closeDatabase();

		superMapActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// serverId is set before getAllMarkers and refreshAllMarkers run; after the
				// markers are rebuilt, the naming screen opens for the new row.
				superMapActivity.serverId = String.valueOf(serverCode);
				superMapActivity.getAllMarkers();
				refreshAllMarkers();
				superMapActivity.openAddUserPointActivity(id);
			}
		});
	}
}
