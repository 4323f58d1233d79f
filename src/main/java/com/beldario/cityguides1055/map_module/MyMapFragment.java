/*
 * A map fragment that draws markers on a Google MapView from the rows of its host
 * SuperMapActivity, highlights the tapped marker and keeps the camera position in preferences.
 * onAttach takes the host, onCreateView inflates and retains the fragment, and onActivityCreated
 * binds the MapView, sets up its listeners and draws the overlays. onResume redraws all markers
 * and picks a camera center; onPause saves the camera and clears the map. The itemsMap and
 * savedMarker fields link drawn markers to their rows and to the current selection. A long press
 * stores a new user point in a database and reloads the markers.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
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

import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host activity must be a SuperMapActivity, because onAttach casts it and a ClassCastException
 * follows for any other activity.
 */
public class MyMapFragment extends Fragment implements GoogleMap.OnMarkerDragListener {
	
	final String LOG_TAG = "MyMapFragment";

	MapView mapView;
	/**
	 * Comes from mapView.getMap() and may be null, so nearly every use checks it first; setMapType
	 * does not, and onResume calls it only inside a null check.
	 */
	GoogleMap map;
	/**
	 * The highlighted marker. selectMarker sets it and restoreMarker resets its icon, but the
	 * field is never cleared, so it can point to a marker that map.clear has already removed.
	 */
	Marker savedMarker;
	
	/**
	 * Set by the my-location change listener and null until the first fix; findMyLocation does
	 * nothing while it is null.
	 */
	Location currentLocation;

	View fragmentView;
	RelativeLayout mapLayout;

	/**
	 * Values are the HashMap<String, String> rows from the host's data, and readers cast them back
	 * to that type.
	 */
	HashMap<Marker, Object> itemsMap = new HashMap<Marker, Object>();

	/**
	 * Shared with the host: it supplies data, isNeedMapCenter, serverId and marker, and draws the
	 * info window and circle overlays.
	 */
	SuperMapActivity superMapActivity;

	EasyTracker easyTracker;
	Logger log = Helper.getMyLog(MyMapFragment.class.getName());
	
	SupportMapFragment supportMapFragment;


    MarkerIconHelper markerIconHelper;


    // for showing data in map
    MyPreferencesManager myPreferencesManager;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach");
		this.superMapActivity = (SuperMapActivity) activity;

        markerIconHelper = new MarkerIconHelper(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		log.info("Start MyMapFragment");

    	// Sent on every view creation, including each recreation after a configuration change.
    	easyTracker = EasyTracker.getInstance(superMapActivity);
    	easyTracker.send(MapBuilder.createEvent(
    			    "map",
    			    "online map",
    			    "loads",
    			    null).build());
		
		// The fragment is retained, so an earlier root view may still be attached to its old
		// container and is detached before a new one is inflated.
		if (fragmentView != null) {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null)
				parent.removeView(fragmentView);
		}
		try {
			fragmentView = inflater.inflate(R.layout.map_fragment, container,
					false);
		} catch (InflateException e) {
			log.log(Level.SEVERE, "InflateException", e);
		}

        // Retaining keeps fields such as mapView, itemsMap and savedMarker across configuration
        // changes, which is why onActivityCreated may find an earlier mapView to destroy.
        setRetainInstance(true);


		return fragmentView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "onActivityCreated");

        mapLayout = (RelativeLayout) fragmentView.findViewById(R.id.map_fragment_google_main);

        final LinearLayout layout = (LinearLayout) fragmentView.findViewById(R.id.editable_map_tip_layout);
        myPreferencesManager = new MyPreferencesManager(getActivity());

        int tipCount = myPreferencesManager.loadIntPreferences("editable_map_tip");

        if (tipCount == 0) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.GONE);
        }

        Button button = (Button)fragmentView.findViewById(R.id.editable_map_tip_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myPreferencesManager.saveIntPreferences("editable_map_tip", 1);
                layout.setVisibility(View.GONE);
            }
        });


        // A retained fragment gets a new view after a rotation; the map view of the old one is
        // destroyed before the new one replaces it.
        if (mapView != null)
            mapView.onDestroy();
        mapView = (MapView) fragmentView.findViewById(R.id.map_fragment_mymap);
        // A MapView needs its lifecycle forwarded by hand, so this fragment passes on onCreate,
        // onResume, onPause, onDestroy and onLowMemory, and onCreate must come before getMap.
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        // The listeners are set up before the route distance and circles are drawn; markers are
        // drawn later, in onResume.
        mapTuning();
        showRouteDistance();
        showCircles();

	}

    @Override
    public void onResume() {
        // Markers are redrawn on every resume because onPause clears the map.
        mapView.onResume();
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        
        // refresh data in map
        refreshAllMarkers();
        chooseMapCenter();

        if (map != null) {
            map.setMyLocationEnabled(true);
            // Only a stored value of 1 turns traffic on; any other value, including a missing one
            // read as 0, turns it off.
            int isTraffic = myPreferencesManager.loadIntPreferences("map_is_traffic_on");
            if (isTraffic == 1)
                map.setTrafficEnabled(true);
            else
                map.setTrafficEnabled(false);

            setMapType();
        }
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
        Log.d(LOG_TAG, "onPause");

        // remove map data
        saveLastCoordinate();
        if (map != null) {
            map.clear();
            Log.d(LOG_TAG, "map.setMyLocationEnabled(false)");

            // Location tracking is switched off while paused and switched back on in onResume.
            map.setMyLocationEnabled(false);
        }

        hideInfoWindow();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
            super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
          
    }
    
    @Override 
    public void onDestroyView() {
        super.onDestroyView();
        if (supportMapFragment != null && getFragmentManager() != null && getFragmentManager().beginTransaction() != null) {
            try {
                getFragmentManager()
                        .beginTransaction()
                        .remove(supportMapFragment)
                        .commit();
                supportMapFragment = null;
                log.info("supportMapFragment removed");
            } catch (Exception e) {
                log.log(Level.SEVERE, "Unknown exception", e);
            }
        }

        // Detaching the root keeps the retained fragment from holding a view that is still
        // attached to the container of a destroyed activity.
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null)
                parent.removeView(fragmentView);
            log.info("fragmentView removed");
        }

    }
    

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      // A fixed key and value go into the bundle before the superclass saves its state, so the
      // bundle never reaches it empty.
      savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", 
                                   "WORKAROUND_FOR_BUG_19917_VALUE");
      super.onSaveInstanceState(savedInstanceState);
    }

	/**
	 * The camera target is stored as floats and the zoom is truncated to an int, so 14.7 is saved
	 * as 14. chooseMapCenter reads any 0 as "nothing saved".
	 */
	protected void saveLastCoordinate() {
		if (map != null) {
			myPreferencesManager.saveFloatPreferences("last_latitude", (float) map
					.getCameraPosition().target.latitude);
			myPreferencesManager.saveFloatPreferences("last_longitude", (float) map
					.getCameraPosition().target.longitude);
			myPreferencesManager.saveIntPreferences("last_zoom", (int) map.getCameraPosition().zoom);

		}

	}
	
    /**
     * The GeoPoint from calculateMapCenter supplies the center, and its altitude is used directly
     * as the zoom level. With no rows or no map this falls back to setDefaultCenter.
     */
    public void setMapCenterBetweenPoints() {
        if ( (superMapActivity.data != null) &&
                ( (superMapActivity.data.size() > 0) && (map != null)) ) {
            GeoPoint geoPoint = superMapActivity.calculateMapCenter();
            double lat = geoPoint.getLatitude();
            double lon = geoPoint.getLongitude();
            setMapFocus(new LatLng(lat, lon), geoPoint.getAltitude());
        } else {
            setDefaultCenter();
        }
    }
    
    
    /**
     * Builds one marker for each data row. A row whose latitude or longitude does not parse as a
     * number is skipped and gets no marker and no itemsMap entry.
     */
    public void addMarkersToMap() {

        if (map != null
                && superMapActivity != null
                && superMapActivity.data != null) {
            for (int i=0; i<superMapActivity.data.size() ; i++ ) {
            	
                HashMap<String, String> item = superMapActivity.data.get(i);
                double latitude;
                double longitude;
                String rawValue = item.get("latitude");

                Log.d(LOG_TAG, "latitudeString = " + rawValue);

                try {
                	latitude = Double.valueOf(rawValue);
                	Log.d(LOG_TAG, "latitude = " + latitude);

                } catch (NumberFormatException e) {
                	Log.d(LOG_TAG, "latitude NumberFormatException");
                    continue;
                }
                rawValue = item.get("longitude");
                try {
                	longitude = Double.valueOf(rawValue);
                } catch (NumberFormatException e) {
                    continue;
                }

                BitmapDescriptor icon = getItemIcon(item);
                MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude));
                markerOptions.icon(icon);

                Marker m = map.addMarker(markerOptions);
                // Each marker maps back to its data row; the click handler and restoreMarker use
                // this lookup to redraw the marker's normal icon. refreshAllMarkers empties it with
                // the map.
                itemsMap.put(m, item);

                // With exactly one row its marker is selected straight away, and the camera
                // centers on it when isNeedMapCenter is set. The flag is not reset here, unlike in
                // chooseMapCenter.
                if (superMapActivity.data.size() == 1 ) {
                    selectMarker(item, m);

                    // moving map center
                    if (superMapActivity.isNeedMapCenter) {
                        setMapCenterBetweenPoints();
                    }
                }
            }
            // map tuning
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    restoreMarker();
                    superMapActivity.marker = marker;
                    HashMap<String, String> item = (HashMap<String, String>) itemsMap.get(marker);

                    selectMarker(item, marker);
                    return false;
                }
            });
            // Tapping empty map clears the selection.
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    restoreMarker();
                }
            });
        }
    }
    
    public void findMyLocation() {
    	if (currentLocation != null) {
	    	double lat = currentLocation.getLatitude(); 
	    	double lon = currentLocation.getLongitude();
	    	// The camera moves to the last known fix at a fixed zoom of 12.
	    	setMapFocus(new LatLng(lat, lon), 12);
    	}
    }

    /**
     * Hides the info window and gives the previous selection its normal icon again. After
     * refreshAllMarkers the old marker is no longer in itemsMap, so its lookup returns null and
     * the icon is left alone. An IllegalArgumentException from setIcon is logged and ignored.
     */
    final void restoreMarker() {
        hideInfoWindow();
        if (savedMarker != null) {

            HashMap<String, String> item =
                    (HashMap<String, String>) itemsMap.get(savedMarker);

            if ( item != null) {
            	try {
                    savedMarker.setIcon(getItemIcon(item));
                } catch (IllegalArgumentException e) {
                    Log.e(LOG_TAG, "" + e);
                }
            }
        }
    }
    
    private void mapTuning() {
        if (map != null) {
        	// Initializes the maps library before BitmapDescriptorFactory is used to make marker
        	// icons.
        	MapsInitializer.initialize(superMapActivity);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setIndoorLevelPickerEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            
         // my position tuning
            map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {            
            @Override
				public boolean onMyLocationButtonClick() {
            	 	// Shows a toast when there is no fix yet. Returning false still lets the map's
            	 	// default button handling run.
            	 	Location location = map.getMyLocation();
            	 	if (location == null) {
            	 		Toast.makeText(superMapActivity, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
	            	 }
            	 	return false;
				}
            });

            // A long press saves a user point at the pressed position.
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng latLng) {
					saveTempPointInUserDb(latLng);
				}
            });
            
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {				
				
				@Override
				public void onMyLocationChange(Location location) {
					currentLocation = location;
				}
			}); 
        }
    }
    
    /**
     * The server_id is a random int, which may be negative and is not checked for uniqueness. It
     * is passed on so the new point can be found and shown once the markers are reloaded; the
     * point is then opened for naming.
     */
    final void saveTempPointInUserDb(LatLng point) {
    	DbManager dbManager = new CompactMarkersDb(superMapActivity);
    	ContentValues cv = new ContentValues();
    	Random rand = new Random();
    	int serverCode = rand.nextInt();
    	cv.put("server_id", serverCode);
    	// Coordinates are rounded to four decimals, so 48.85661, 2.35222 becomes "48.8566,
    	// 2.3522". String.format uses the default locale, so the decimal separator can be a comma.
    	cv.put("name", 
    			String.format("%.4f", point.latitude) + ", " + String.format("%.4f", point.longitude));
    	cv.put("country", "");
    	cv.put("city", "");
    	cv.put("address", "");
    	cv.put("icon_url", "");
    	cv.put("latitude", point.latitude);
    	cv.put("longitude", point.longitude);
    	cv.put("more_info_url", "");
    	final int favorite = 0;
    	final int userPoint = 1;
    	cv.put("favorite", favorite);
    	cv.put("user_point", userPoint);
    	cv.put("description", "");
    	long id = dbManager.insert(cv);
    	// The database is closed straight after the single insert; the returned row id is passed
    	// to openAddUserPointActivity.
    	dbManager.closeDatabase();
    	
    	// The new point is put into serverId and the markers are reloaded before the naming screen
    	// opens.
    	showLongClickInfoWindow(serverCode);
    	superMapActivity.openAddUserPointActivity(id);
    }



    private BitmapDescriptor getItemIcon(HashMap<String, String> item) {
        // Normal icons are built from the row by the icon helper, while a selected marker uses the
        // fixed selected_pin resource.
        return BitmapDescriptorFactory.fromBitmap(markerIconHelper.getBitmapIcon(item));
    }

    /**
     * Picks the camera in this order. A FavoriteRouteMapActivity with a saved camera (all values
     * non-zero, e.g. 50.45, 30.52, zoom 13) restores it. Otherwise, if there are rows and
     * isNeedMapCenter is set, the flag is cleared and the camera centers on the data, so later
     * resumes restore the saved camera instead. Then comes the saved camera, then the data center,
     * and finally the default center.
     */
    public void chooseMapCenter() {

        double lastLatitude = myPreferencesManager.loadFloatPreferences("last_latitude");
        double lastLongitude = myPreferencesManager.loadFloatPreferences("last_longitude");
        int lastZoom = myPreferencesManager.loadIntPreferences("last_zoom");

        // for favorite routes
        if (superMapActivity instanceof FavoriteRouteMapActivity) {
            if ((lastLatitude != 0) && (lastLongitude != 0) && (lastZoom != 0)) {
                setMapFocus(new LatLng(lastLatitude, lastLongitude), lastZoom);
                return;
            }
        }

        if ( (superMapActivity.data != null) && (superMapActivity.data.size() > 0) && (superMapActivity.isNeedMapCenter) ) {
            superMapActivity.isNeedMapCenter = false;
            setMapCenterBetweenPoints();
        } else {

            if ((lastLatitude != 0) && (lastLongitude != 0) && (lastZoom != 0)) {
                setMapFocus(new LatLng(lastLatitude, lastLongitude), lastZoom);
            } else {
                // if we have data
                if ((superMapActivity.data != null) && (superMapActivity.data.size() > 0) && (map != null)) {
                    setMapCenterBetweenPoints();
                } else {
                    setDefaultCenter();
                }
            }
        }
    }

    /**
     * Does nothing until onActivityCreated has set mapLayout. The host shows the info window, and
     * the marker becomes savedMarker with the selected icon.
     */
    final void selectMarker(HashMap<String, String> item, Marker marker) {
        log.info("Select marker = " + mapLayout);
        if (mapLayout != null) {
        	
        	superMapActivity.showInfoWindow(item, null, map);

        	savedMarker = marker;
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.selected_pin);
            savedMarker.setIcon(icon);
        }
    }

	/**
	 * The random code is the server_id just stored. The host reloads its rows, then the markers
	 * are redrawn, and a single loaded row is selected automatically.
	 */
	private void showLongClickInfoWindow(int code) {
		superMapActivity.serverId = String.valueOf(code);
		superMapActivity.getAllMarkers();
    	refreshAllMarkers();
	}

	/**
	 * itemsMap is emptied together with the map so that it only holds markers that are drawn now.
	 * If map is null, addMarkersToMap draws nothing.
	 */
	public void refreshAllMarkers() {
        hideInfoWindow();

        if (map != null) {
            map.clear();	
            itemsMap.clear();
        }

        addMarkersToMap();
	}
    
    /**
     * Hiding the info window also redraws the circle overlays.
     */
    private void hideInfoWindow() {
        if (superMapActivity != null) {
            superMapActivity.hideInfoWindow();
            showCircles();
        }
    }
    
    /**
     * Only a RouteMapActivity shows the distance, with " km." appended. If the distance is null,
     * the view is still made visible, with its text left unchanged.
     */
    public void showRouteDistance() {
        if (superMapActivity instanceof RouteMapActivity) {

            TextView distanceTextView = (TextView) fragmentView.findViewById(R.id.map_fragment_route_distance);
            distanceTextView.setVisibility(View.VISIBLE);

            String distanceString = ( (RouteMapActivity) superMapActivity).getAllDistance();
            if (distanceString != null) {
                distanceTextView.setText(distanceString + " km.");
            }
        }

    }

    
    /**
     * The zoom is the host's altitude plus 2, so 10 gives 12. An empty stored string gives 0 for
     * that coordinate, and a non-numeric string throws NumberFormatException.
     */
    private void setDefaultCenter() {

        int deltaZoom = 2;
        int center = superMapActivity.getAltitudeForMapCenter() + deltaZoom;

        String centerLatitudeString = myPreferencesManager.loadStringPreferences("latitude_center");

        Log.d(LOG_TAG, "centerLatitudeString= " + centerLatitudeString);

        double lat = 0;
        if ( !centerLatitudeString.equals("") ) {
            lat = Double.valueOf(centerLatitudeString);
        }
        String centerLongitudeString = myPreferencesManager.loadStringPreferences("longitude_center");

        Log.d(LOG_TAG, "centerLongitudeString= " + centerLongitudeString);

        double lon = 0;
        if ( !centerLongitudeString.equals("")) {
            lon = Double.valueOf(centerLongitudeString);
        }
        
        
        if (map != null) {
        	Log.d(LOG_TAG, "set camera position");
            setMapFocus(new LatLng(lat, lon), center);
        }
    }
    
    
    public void setMapFocus(LatLng geoPoint, int altitude) {
        if (map != null) {
            // The altitude argument is used as the zoom level, and moveCamera jumps there without
            // animation.
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(geoPoint, (float) altitude);
            map.moveCamera(cu);
        }
    }
    
    private void setMapType() {

        // A stored 0 gives normal, 1 hybrid, 2 satellite and 3 terrain. Any other value leaves the
        // current type, and a missing preferences manager counts as 0.
        int mapType = (myPreferencesManager != null) ? myPreferencesManager.loadIntPreferences("map_type_online") : 0;
        if (mapType == 0) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (mapType == 1) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else if (mapType == 2) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else
        if (mapType == 3 ) {
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }
    }

    private void showCircles() {
        // All circles are hidden first, then both small ones are shown. The big circle appears
        // only in an EasyMapActivity.
        superMapActivity.hideCircles();

        int visibility = View.VISIBLE;

        superMapActivity.showFirstSmallCircle(visibility);
        superMapActivity.showSecondSmallCircle(visibility);

        if (superMapActivity instanceof EasyMapActivity) {
        	superMapActivity.showBigCircle(visibility);
        }



    }

	@Override
	public void onMarkerDrag(Marker marker) {		
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		
	}

	@Override
	public void onMarkerDragStart(Marker marker) {		
	}
}
