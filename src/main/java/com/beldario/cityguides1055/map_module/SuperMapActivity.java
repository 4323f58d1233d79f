/*
 * Runs one map screen whose point set comes from the subclass and can be shown three ways.
 * onCreate reads the extras, builds the location, map, download and info-window helpers, loads the
 * points through getAllMarkers and then calls replaceFragment. From then on, exactly one of
 * mapListViewFragment, myMapFragment and mapOsmForgeFragment is non-null. The switcher buttons,
 * refreshAllPossibleFragments and findMyLocation all act on whichever one that is. onResume and
 * search or edit results reload the points and push them into the visible fragment. The download
 * and unzip methods serve EasyMapActivity's offline map file.
 */
package com.beldario.cityguides1055.map_module;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.billing.BillingHelper;
import com.beldario.cityguides1055.helper.DownloadHelper;
import com.beldario.cityguides1055.helper.GeoPoint;
import com.beldario.cityguides1055.helper.Helper;
import com.beldario.cityguides1055.helper.IntentChooser;
import com.beldario.cityguides1055.helper.MapForgeDownloadHelper;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.helper.SubActivity;
import com.beldario.cityguides1055.helper.UnZipHelper;
import com.beldario.cityguides1055.map_module.contact_page.ContactPageActivity;
import com.beldario.cityguides1055.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides1055.map_module.route.AttractionsRouteMapActivity;
import com.beldario.cityguides1055.theme.ThemeColorHelper;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Base of the map screens: the points of one screen (data) shown in a list, on the online map or on
 * the offline vector map, chosen with the switcher bar. The start view comes from the
 * "map_trigger" extra, else from the map type the user chose last (map_setting_type_user).
 */
public abstract class SuperMapActivity extends SubActivity {

	final String LOG_TAG = "SuperMapActivity";
	/**
	 * Request codes let onActivityResult tell the activities started from this screen apart.
	 */
	final int SEARCH_REQUEST = 1791;
	final int ROUTING_REQUEST = 174;
	final int EDIT_USER_POINT_REQUEST = 1792;

	/**
	 * calculateMapCenter reads this; each value is a map whose latitude and longitude strings are
	 * parsed when present.
	 */
	public SparseArray<HashMap<String, String>> data = new SparseArray<HashMap<String, String>>();
	public String serverId;
	public String mapId;
	public String mapType;
	// "list", "online_map" or "offline_map"
	public String mapTrigger;
	public String mainDbFileName;
	/**
	 * refreshAllPossibleFragments sets this back to true each time it reloads the points.
	 */
	public boolean isNeedMapCenter = true;
	public boolean isUserPremium = false;
	public int titleColor;
	public Marker marker;
	protected Logger log = Helper.getMyLog(SuperMapActivity.class.getName());

	public ListView lv;
	public LinearLayout switcherLayout;
	public TextView textQueryTv;
	public View textQueryLayout;
	public CircleView circleView;
	public CircleSmallView firstSmallCircle, secondSmallCircle;
	Button listButton, onlineMapButton, offlineMapButton;

	public MapHelper mapHelper;
	public MyLocationManager myLocationManager;
	public InfoWindowHelper infoWindowHelper;
	public DownloadHelper downloadHelper;
	MapForgeDownloadReceiver downloadReceiver;

	public MapListViewFragment mapListViewFragment;
	public MyMapFragment myMapFragment;
	public MapOsmForgeFragment mapOsmForgeFragment;

	boolean isBackToMainMenu;

	protected abstract SparseArray<HashMap<String, String>> getAllMarkers();

	protected abstract BaseAdapter getMarkersAdapter();

	protected abstract void setMyAdapter(Location location, CircleView circleView, CircleSmallView circleSmallView);

	protected abstract void showInfoWindow(HashMap<String, String> item, View mapView, GoogleMap googleMap);

	protected abstract void hideInfoWindow();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is put into the drawer layout of SubActivity at index 0, so it lies under the
		// other drawer children.
		View contentView = LayoutInflater.from(this).inflate(R.layout.super_map_activity, mDrawer, false);
		mDrawer.addView(contentView, 0);

		Intent intent = getIntent();
		// The "url" extra is kept as the map id, not as an address.
		mapId = intent.getStringExtra("url");
		isBackToMainMenu = intent.getBooleanExtra("backToMainMenu", false);
		mapTrigger = intent.getStringExtra("map_trigger");
		if (mapTrigger == null) {
			// Without an explicit start view, a stored type of 1 opens the online map and 2 opens
			// the offline map.
			mapTrigger = checkOfflineMapTypeInMemory() == 1 ? "online_map" : "offline_map";
		}
		String title = intent.getStringExtra("title");
		ActionBar actionBar = getSupportActionBar();
		if (title != null && actionBar != null) {
			actionBar.setTitle(title);
		}

		mainDbFileName = new Settings().getDbFileName(this);
		mapHelper = new MapHelper(myPreferencesManager);
		myLocationManager = new MyLocationManager(this, LOG_TAG);
		downloadHelper = new MapForgeDownloadHelper(this);
		titleColor = new ThemeColorHelper(this).getTitleColor();
		// All helpers exist before the listeners, the info window and the first fragment below can
		// use them.
		isUserPremium = new BillingHelper(this, false).isUserPremium();

		// the toolbar stands in for the action bar only under a theme without one (EasyMapActivity)
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (actionBar != null) {
			toolbar.setVisibility(View.GONE);
		}

		switcherLayout = (LinearLayout) findViewById(R.id.super_map_switcher);
		listButton = (Button) findViewById(R.id.super_map_switcher_list);
		onlineMapButton = (Button) findViewById(R.id.super_map_switcher_online);
		offlineMapButton = (Button) findViewById(R.id.super_map_switcher_offline);
		listButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTo("list");
			}
		});
		onlineMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the two map buttons store a preference, so the list view is never restored
				// as the default start view.
				myPreferencesManager.saveIntPreferences("map_setting_type_user", 1);
				switchTo("online_map");
			}
		});
		offlineMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
				switchTo("offline_map");
			}
		});

		textQueryLayout = findViewById(R.id.super_map_text_query_layout);
		textQueryTv = (TextView) findViewById(R.id.super_map_text_query);

		circleView = (CircleView) findViewById(R.id.super_map_circle);
		firstSmallCircle = (CircleSmallView) findViewById(R.id.super_map_circle_small_first);
		secondSmallCircle = (CircleSmallView) findViewById(R.id.super_map_circle_small_second);
		circleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new IntentChooser(SuperMapActivity.this, "favorites", null, "");
			}
		});
		firstSmallCircle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new IntentChooser(SuperMapActivity.this, "route", null, null);
			}
		});
		secondSmallCircle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findMyLocation();
			}
		});
		// The circles stay hidden until show calls make them visible.
		hideCircles();

		// Created before replaceFragment, whose first step hides the info window.
		infoWindowHelper = new InfoWindowHelper(this, (RelativeLayout) findViewById(R.id.super_map_container), myLocationManager);

		// Points are loaded before the first fragment is placed, so the fragment finds them when
		// it starts.
		getAllMarkers();
		replaceFragment();

		// Both flags may be set; then both activities are started, routing first.
		if (intent.getBooleanExtra("isRoutingShow", false)) {
			startActivityForResult(new Intent(this, RoutingActivity.class), ROUTING_REQUEST);
		}
		if (intent.getBooleanExtra("isNeedShowSearch", false)) {
			startActivityForResult(new Intent(this, SearchActivity.class), SEARCH_REQUEST);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		myLocationManager.startPeriodicUpdates();
		checkDownloadButton();
		// points changed on another screen are read again; the map fragments and the subclasses'
		// onResume, which run next, show them
		getAllMarkers();
		if (mapListViewFragment != null) {
			mapListViewFragment.checkNoItemsText();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Location updates run only while the screen is in the foreground, paired with
		// startPeriodicUpdates in onResume.
		myLocationManager.stopPeriodicUpdates();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled activity changes nothing; a ROUTING_REQUEST result is not handled here
		// either.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == SEARCH_REQUEST) {
			// The search returns the chosen point's id, and the next reload uses it.
			serverId = intent.getStringExtra("search_server_id");
			refreshAllPossibleFragments();
		} else if (requestCode == EDIT_USER_POINT_REQUEST) {
			refreshAllPossibleFragments();
		}
	}

	@Override
	public void onBackPressed() {
		if (isBackToMainMenu) {
			Intent goToMainIntent = new Intent(this, MainActivity.class);
			// CLEAR_TOP reuses the main menu already on the stack and closes the screens above it
			// instead of stacking a new menu.
			goToMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goToMainIntent);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Android reports to the activity only; the offline map's location layer asked for it
		if (mapOsmForgeFragment != null && mapOsmForgeFragment.myLocationOverlay != null) {
			mapOsmForgeFragment.myLocationOverlay.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	final void switchTo(String trigger) {
		// Tapping the button of the current view does not rebuild its fragment, so the map keeps
		// its position.
		if (!trigger.equals(mapTrigger)) {
			mapTrigger = trigger;
			replaceFragment();
		}
	}

	/**
	 * Shows the list, the online map or the offline map, as mapTrigger says. The fragment field is
	 * set at once, so a caller may use it right after this call.
	 */
	public void replaceFragment() {
		// The old fragment's info window is closed first, because the replacement map cannot own
		// it.
		hideInfoWindow();
		// All three fields are cleared so that only the new fragment is non-null; the null checks
		// elsewhere depend on this.
		mapListViewFragment = null;
		myMapFragment = null;
		mapOsmForgeFragment = null;
		Fragment fragment;
		Button selected;
		if (mapTrigger.equals("online_map")) {
			myMapFragment = new MyMapFragment();
			fragment = myMapFragment;
			selected = onlineMapButton;
		} else if (mapTrigger.equals("offline_map")) {
			mapOsmForgeFragment = new MapOsmForgeFragment();
			mapOsmForgeFragment.mapFileName = getMapFileName();
			fragment = mapOsmForgeFragment;
			selected = offlineMapButton;
		} else {
			mapListViewFragment = new MapListViewFragment();
			fragment = mapListViewFragment;
			selected = listButton;
		}
		listButton.setAlpha(0.5f);
		onlineMapButton.setAlpha(0.5f);
		offlineMapButton.setAlpha(0.5f);
		selected.setAlpha(1f);
		// commit runs later, so the new fragment is not yet resumed when this returns;
		// refreshAllPossibleFragments skips it until it is.
		getSupportFragmentManager().beginTransaction().replace(R.id.super_map_fragment_container, fragment).commit();
	}

	/**
	 * Highlights the offline button without replacing the fragment shown.
	 */
	public void allocateOfflineMapButton() {
		listButton.setAlpha(0.5f);
		onlineMapButton.setAlpha(0.5f);
		offlineMapButton.setAlpha(1f);
	}

	/**
	 * 1 - raster, 2 - vector: the user's choice, else the server's (0 - raster, 1 - vector).
	 */
	public int checkOfflineMapTypeInMemory() {
		int type = myPreferencesManager.loadIntPreferences("map_setting_type_user");
		// Any stored value other than 1 or 2 counts as no choice. For example, a server value of 0
		// gives 1, and a server value of 1 gives 2.
		if (type != 1 && type != 2) {
			type = myPreferencesManager.loadIntPreferences("map_setting_type_server") == 0 ? 1 : 2;
		}
		return type;
	}

	/**
	 * Reloads data and shows it in the list or on the map that is on screen.
	 */
	public void refreshAllPossibleFragments() {
		getAllMarkers();
		// The reloaded points have to be framed again, so centering is asked for anew.
		isNeedMapCenter = true;
		// Only a resumed fragment is refreshed; one that is still being committed reads the fresh
		// points when it starts.
		if (mapListViewFragment != null && mapListViewFragment.isResumed()) {
			setMyAdapter(myLocationManager.getLocation(), circleView, firstSmallCircle);
			mapListViewFragment.checkNoItemsText();
		}
		if (myMapFragment != null && myMapFragment.isResumed()) {
			myMapFragment.refreshAllMarkers();
			myMapFragment.chooseMapCenter();
		}
		if (mapOsmForgeFragment != null && mapOsmForgeFragment.isResumed()) {
			mapOsmForgeFragment.refreshAllMarkers();
			mapOsmForgeFragment.chooseMapCenter();
		}
	}

	/**
	 * Asks for a text; the subclass's textQuery gets it and the points are loaded again.
	 */
	public void showTextQueryDialog() {
		final EditText editText = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.default_search));
		builder.setView(editText);
		builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is trimmed. Subclasses other than the two below do not keep it, but
				// they still reload.
				String textQuery = editText.getText().toString().trim();
				if (SuperMapActivity.this instanceof MapActivity) {
					((MapActivity) SuperMapActivity.this).textQuery = textQuery;
				} else if (SuperMapActivity.this instanceof AttractionsRouteMapActivity) {
					((AttractionsRouteMapActivity) SuperMapActivity.this).textQuery = textQuery;
				}
				refreshAllPossibleFragments();
			}
		});
		builder.setNegativeButton(getString(R.string.default_cancel), null);
		builder.show();
	}

	public void openContactPageActivity(HashMap<String, String> item) {
		Intent intent = new Intent(this, ContactPageActivity.class);
		intent.putExtra("item", item);
		startActivity(intent);
	}

	/**
	 * Opens the new user point for naming; its row id in user_db markers.
	 */
	final void openAddUserPointActivity(long id) {
		Intent intent = new Intent(this, AddUserPointActivity.class);
		// The row id travels as a string extra.
		intent.putExtra("id", String.valueOf(id));
		startActivityForResult(intent, EDIT_USER_POINT_REQUEST);
	}

	public void saveMapTriggerForAddPointToRoute() {
		myPreferencesManager.saveStringPreferences("map_trigger_for_add_point_to_route", mapTrigger);
	}

	public boolean isAdActive() {
		// Ads show only to a user who is not premium and only when is_show_ads is exactly "1".
		return !isUserPremium && myPreferencesManager.loadStringPreferences("is_show_ads").equals("1");
	}

	final void findMyLocation() {
		// The online map is tried first; in list view there is no map, so only the toast appears.
		if (myMapFragment != null) {
			myMapFragment.findMyLocation();
		} else if (mapOsmForgeFragment != null) {
			mapOsmForgeFragment.findMyLocation();
		} else {
			Toast.makeText(this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
		}
	}

	// CIRCLES

	public void hideCircles() {
		circleView.setVisibility(View.GONE);
		firstSmallCircle.setVisibility(View.GONE);
		secondSmallCircle.setVisibility(View.GONE);
	}

	public void showBigCircle(int circleNomer) {
		circleView.setVisibility(View.VISIBLE);
	}

	public void showFirstSmallCircle(int circleNomer) {
		firstSmallCircle.setVisibility(View.VISIBLE);
	}

	public void showSecondSmallCircle(int circleNomer) {
		secondSmallCircle.setVisibility(View.VISIBLE);
	}

	// MAP CENTER

	/**
	 * Middle of the points of data; the altitude is the zoom level that shows them all.
	 */
	public GeoPoint calculateMapCenter() {
		// Bounds start inverted, so the first parsed point sets all four.
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		for (int i = 0; i < data.size(); i++) {
			try {
				// A missing value throws NullPointerException and a malformed one throws
				// NumberFormatException; both skip the point.
				double lat = Double.parseDouble(data.valueAt(i).get("latitude"));
				double lon = Double.parseDouble(data.valueAt(i).get("longitude"));
				minLat = Math.min(minLat, lat);
				maxLat = Math.max(maxLat, lat);
				minLon = Math.min(minLon, lon);
				maxLon = Math.max(maxLon, lon);
			} catch (RuntimeException e) {
				// a point without coordinates
			}
		}
		// The bounds stay inverted only when no point parsed; then the map shows 0, 0 at the
		// fallback zoom.
		if (minLat > maxLat) {
			return new GeoPoint(0, 0, getAltitudeForMapCenter());
		}
		double span = Math.max(maxLat - minLat, maxLon - minLon);
		int zoom = 15;
		if (span > 0) {
			// For example, points spanning 50.0 to 50.1 latitude and 10.0 to 10.2 longitude give a
			// span of 0.2 and log2(1800) ≈ 10.8, so the zoom is 10 and the center is 50.05, 10.1.
			// A single point gives span 0 and zoom 15.
			zoom = Math.min(zoom, (int) Math.floor(Math.log(360 / span) / Math.log(2)));
		}
		return new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2, zoom);
	}

	public int getAltitudeForMapCenter() {
		// Fallback zoom used only when there are no points; subclasses may override it.
		return 10;
	}

	// OFFLINE MAP DOWNLOAD

	public String getMapFileName() {
		// For example, an offline_map_name of "city.zip" gives "city", which serves as the base of
		// the .zip, .map and -gh names.
		return myPreferencesManager.loadStringPreferences("offline_map_name").replace(".zip", "");
	}

	public void checkDownloadButton() {
		// Only EasyMapActivity has the download button, so other screens skip the file check.
		if (this instanceof EasyMapActivity) {
			EasyMapActivity easyMapActivity = (EasyMapActivity) this;
			File mapFile = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + getMapFileName() + "-gh/", getMapFileName() + ".map");
			if (mapFile.exists()) {
				easyMapActivity.hideDownloadButtonOnRightDrawer();
			} else {
				easyMapActivity.showDownloadButtonOnRightDrawer();
				easyMapActivity.readyToDownload();
			}
		}
	}

	public void startDownload() {
		// The receiver is registered before the download begins, so a completion broadcast cannot
		// arrive before anyone listens.
		downloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, getMapFileName());
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		registerReceiver(downloadReceiver, filter);

		float fileSize = 0;
		try {
			// An absent or malformed size leaves 0.
			fileSize = Float.parseFloat(myPreferencesManager.loadStringPreferences("offline_map_file_size_v2"));
		} catch (NumberFormatException e) {
		}
		// For example, ".../city.zip" becomes ".../city-v2.zip", while the file is still saved as
		// "city.zip".
		String mapUrl = myPreferencesManager.loadStringPreferences("offline_map_url").replace(".zip", "-v2.zip");
		downloadHelper.beginDownload(fileSize, mapUrl, getMapFileName() + ".zip", 0, true);
		if (this instanceof EasyMapActivity) {
			((EasyMapActivity) this).registerFragmentProgressThread();
		}
	}

	public void stopDownload() {
		downloadHelper.stopDownload(0);
	}

	public void startUnzip() {
		// Unzips on the calling thread the same archive name that startDownload saves.
		File zipFile = new File(Environment.getExternalStorageDirectory() + "/mobotex/", getMapFileName() + ".zip");
		new UnZipHelper().unzipFile(this, zipFile, null, null, easyTracker);
	}
}
