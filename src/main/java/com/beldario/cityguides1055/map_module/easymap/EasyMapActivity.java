/*
 * Runs a map screen that shows either a catalog of maps or a list of markers, searches points
 * locally and by address, and plans routes from a right-hand drawer. onCreate wires the toolbar
 * search view so that focus, keyboard searches and text changes go through EasyMapSearchHelper and
 * EasyMapToolbarSearch. The flags isGetMarkersFromFavorites and isGetMarkersFromSearch, together
 * with serverId, mapId and mapIdFirst, decide which source getAllMarkers reads when fragments are
 * refreshed. setMyAdapter then shows the marker list when data is non-empty and the catalog
 * otherwise. Address lookups go to Yandex or Bing, and their replies come back through the two
 * listener classes into easyMapSearchHelper, while onActivityResult passes route endpoints to
 * RoutingHelper and generateRoute.
 */
package com.beldario.cityguides1055.map_module.easymap;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.database.EasySearchDb;
import com.beldario.cityguides1055.database.MapListDb;
import com.beldario.cityguides1055.database.MapListFirstDb;
import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.database.VersionDb;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.MyTaskGet;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.map_module.CircleSmallView;
import com.beldario.cityguides1055.map_module.CircleView;
import com.beldario.cityguides1055.map_module.MarkersAdapter;
import com.beldario.cityguides1055.map_module.RoutingHelper;
import com.beldario.cityguides1055.map_module.SearchPoiCategoriesAdapter;
import com.beldario.cityguides1055.map_module.SuperMapActivity;
import com.beldario.cityguides1055.menu.DownloadButton;
import com.beldario.cityguides1055.network.ResponseHelper;
import com.beldario.cityguides1055.network.address_search.AddressBingSearchService;
import com.beldario.cityguides1055.network.address_search.AddressYandexSearchService;
import com.beldario.cityguides1055.network.address_search.BingSearchRequest;
import com.beldario.cityguides1055.network.address_search.YandexSearchRequest;
import com.beldario.cityguides1055.start.StartActivity;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import retrofit.client.Response;

public class EasyMapActivity extends SuperMapActivity {
    final String LOG_TAG = "EasyMapActivity";
    /**
     * Request code matched in onActivityResult; a RESULT_OK reply re-sorts the current marker list
     * around lastLocation.
     */
    public final int SAVE_POINT_IN_ROUTE = 5444;
    public final String MAP_TYPE = "Normal";
    /**
     * Minimum query length shared by the keyboard search and the live search: "ab" (2 chars) is
     * refused with a toast, "abc" (3 chars) starts a search.
     */
    final int LIVE_SEARCH_CHAR_LIMIT = 3;

    public LinearLayout upButton;
    EasyMapToolbarSearch easyMapToolbarSearch;
    public EasyMapSearchHelper easyMapSearchHelper;
    /**
     * Set by the favorites menu item and checked first in getAllMarkers. It is cleared by
     * clearParameters, and also by getAllMarkersFromFavorite when no favorites exist.
     */
    public boolean isGetMarkersFromFavorites;

    /**
     * Set by searchPressFromKeyboard and checked after the favorites flag in getAllMarkers; it is
     * cleared by clearParameters.
     */
    protected boolean isGetMarkersFromSearch;
    /**
     * Last text read from the search view, written by both the editor-action listener and the text
     * watcher.
     */
    protected String typedQuery;

    /**
     * One SpiceManager per address service, started in onResume; they are used only on SDK levels
     * below 21.
     */
    protected SpiceManager spiceManagerYandex = new SpiceManager(AddressYandexSearchService.class);
    protected SpiceManager spiceManagerBing = new SpiceManager(AddressBingSearchService.class);

    protected Menu menu;

    public MarkersAdapter markersAdapter;
    /**
     * Reference location stored by setMyAdapter and passed to mapHelper.sortData whenever the
     * marker list is rebuilt or refreshed.
     */
    private Location lastLocation;

    LinearLayout searchResultsContainer;

    //RIGHT DRAWER

    View upButtonContainer;
    RoutingHelper routingHelper;
    ImageView carImage;
    /**
     * Starts true because allocateCar runs before RoutingHelper is built, so RoutingHelper's
     * constructor receives true; later taps on the icons pass the choice on through setByCar.
     */
    boolean isByCar = true;
    /**
     * Null means the catalog shows its top level; a value selects the child maps listed under that
     * first-level id in setCatalog.
     */
    public String mapIdFirst = null;
    /**
     * Hold the last non-null ids saved by clearParameters.
     */
    String mapIdFirstOld = null, mapIdOld = null, serverIdOld = null;

    DownloadButton myDownloadButton;
    ProgressBar progressBar;
    TextView percentText;
    LinearLayout rightDrawerHaveMap;
    LinearLayout rightDrawerNoMap;
    ImageView footImage;

    /**
     * Download-progress thread from downloadHelper; onResume starts a new one only when none is
     * alive, and a keyboard search interrupts it.
     */
    Thread showProgressThread;

    /**
     * Marks car routing by showing the car icon fully opaque (255) and dimming the walking icon to
     * 130; allocateFoot does the reverse.
     */
    final void allocateCar() {
        carImage.setAlpha(255);
        footImage.setAlpha(130);
        isByCar = true;
        if (routingHelper != null) routingHelper.setByCar(isByCar);
    }

    final void allocateFoot() {
        carImage.setAlpha(130);
        footImage.setAlpha(255);
        isByCar = false;
        if (routingHelper != null) routingHelper.setByCar(isByCar);
    }

    //OFFLINE METHODS

    public void registerFragmentProgressThread() {
        // Starts a progress thread tied to the right-drawer widgets and puts the download button
        // into its cancel state.
        showProgressThread = downloadHelper.showProgress(progressBar, percentText, myDownloadButton, 0);
        myDownloadButton.setType("cancel", 0);
    }

    public void readyToDownload() {
        Log.d(LOG_TAG, "readyToDownload");
        myDownloadButton.setType("startDownload", 0);
        // Target directory is the external storage root plus "/mobotex/", the map file name from
        // the superclass and a "-gh/" suffix; the button receives it as its download destination.
        File f = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + super.getMapFileName() + "-gh/");
        myDownloadButton.setupClickListener(this, this, f, easyTracker, true);
    }

    /**
     * The "have map" and "no map" drawer panels are shown one at a time, never both.
     */
    public void hideDownloadButtonOnRightDrawer() {
        rightDrawerNoMap.setVisibility(View.GONE);
        rightDrawerHaveMap.setVisibility(View.VISIBLE);
    }

    public void showDownloadButtonOnRightDrawer() {
        rightDrawerNoMap.setVisibility(View.VISIBLE);
        rightDrawerHaveMap.setVisibility(View.GONE);
    }

    /**
     * Saves each non-null id into its *Old field before nulling it, so a value survives repeated
     * calls: if mapId is "12", the first call stores "12" in mapIdOld, and a second call sees null
     * and keeps "12".
     */
    public void clearParameters() {
        markersAdapter = null;
        if (serverId != null) serverIdOld = serverId;
        if (mapId != null) mapIdOld = mapId;
        if (mapIdFirst != null) mapIdFirstOld = mapIdFirst;
        serverId = null;
        mapId = null;
        mapIdFirst = null;
        isGetMarkersFromFavorites = false;
        isGetMarkersFromSearch = false;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    /**
     * Fills the list with map categories instead of markers. When the first-level table exists,
     * the list has two levels chosen by mapIdFirst; otherwise every map is listed flat and the up
     * button stays hidden.
     */
    public void setCatalog() {
        hideCircles();
        mapListViewFragment.hideNoItemText();
        String dbFileName = (new Settings()).getDbFileName(EasyMapActivity.this);
        MapListFirstDb mapListFirstDb = new MapListFirstDb(EasyMapActivity.this, dbFileName);
        SparseArray<HashMap<String, String>> list = null;
        SearchPoiCategoriesAdapter searchPoiCategoriesAdapter = null;
        if (mapListFirstDb.hasTable()) {
            if (mapIdFirst == null) {
                upButton.setVisibility(View.GONE);
                // Top level lists first-level maps sorted by name; the adapter's third argument is
                // true only on this path.
                list = mapListFirstDb.query(new String[]{"map_id",
                        "map_name"}, "map_name ASC");
                mapListFirstDb.closeDatabase();
                searchPoiCategoriesAdapter =
                        new SearchPoiCategoriesAdapter(EasyMapActivity.this, list, true);
            } else {
                upButton.setVisibility(View.VISIBLE);
                MapListDb mapListDb = new MapListDb(EasyMapActivity.this, dbFileName);
                // Second level lists maps whose map_id_first equals the chosen first-level id, and
                // the up button is shown so the user can return to the top level.
                list = mapListDb.query(new String[]{"map_id",
                                "map_name"}, "map_id_first=?",
                        new String[]{mapIdFirst}, "map_name ASC");
                mapListDb.closeDatabase();
                mapListFirstDb.closeDatabase();
                searchPoiCategoriesAdapter = new SearchPoiCategoriesAdapter(EasyMapActivity.this, list, false);
            }
        } else {
            upButton.setVisibility(View.GONE);
            MapListDb mapListDb = new MapListDb(EasyMapActivity.this, dbFileName);
            list = mapListDb.query(new String[]{"map_id",
                    "map_name"}, "map_name ASC");
            mapListDb.closeDatabase();
            mapListFirstDb.closeDatabase();
            searchPoiCategoriesAdapter = new SearchPoiCategoriesAdapter(EasyMapActivity.this, list, false);
        }
        // The adapter replaces whatever list or marker adapter lv held before.
        lv.setDividerHeight(1);
        lv.setAdapter(searchPoiCategoriesAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first because the views and fields used below (lv, mDrawer,
        // easyTracker, the toolbar layout) come from the superclass setup.
        super.onCreate(savedInstanceState);
        startStartActivity();
        easyMapSearchHelper = new EasyMapSearchHelper(EasyMapActivity.this, easyTracker);
        searchResultsContainer = (LinearLayout) findViewById(R.id.easy_map_search_results_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.bringToFront();
        setSupportActionBar(toolbar);
        setHomeButtonToActionBar(toolbar);
        easyMapToolbarSearch = new EasyMapToolbarSearch(EasyMapActivity.this, toolbar);
        // Focusing the search field starts a no-query search unless one is already marked in
        // progress.
        easyMapToolbarSearch.toolbarSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!easyMapSearchHelper.isSearchInProgress)
                        easyMapSearchHelper.startSearchNoQuery();
                }
            }
        });
        easyMapToolbarSearch.toolbarSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A keyboard search first interrupts a running download-progress thread.
                    if (showProgressThread != null && showProgressThread.isAlive())
                        showProgressThread.interrupt();
                    if (easyMapSearchHelper != null && !easyMapSearchHelper.isSearchInProgress) {
                        // The in-progress flag is raised before the length check and dropped again
                        // when the query is too short. While a valid search runs, further presses
                        // are ignored and return false.
                        easyMapSearchHelper.isSearchInProgress = true;
                        typedQuery = v.getText().toString();
                        if (typedQuery.length() < LIVE_SEARCH_CHAR_LIMIT) {
                            Toast.makeText(EasyMapActivity.this,
                                    getString(R.string.live_search_char_limit_text) +
                                            " (min " + LIVE_SEARCH_CHAR_LIMIT + ")", Toast.LENGTH_LONG).show();
                            easyMapSearchHelper.isSearchInProgress = false;
                        } else {
                            // Valid queries go to a local map search and are reported to
                            // analytics; returning true consumes the search action, while every
                            // other path returns false so the default handling runs.
                            easyMapSearchHelper.searchLocalMapsFromKeyboard(typedQuery);
                            easyMapSearchHelper.sendSearchStartedToAnalytics();
                            if (typedQuery != null && !typedQuery.equals("")) easyMapSearchHelper.isSearchFailedVisible = true;
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        easyMapToolbarSearch.toolbarSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit cancels the pending live search. Only text of at least
                // LIVE_SEARCH_CHAR_LIMIT characters schedules a new one, so fast typing keeps
                // replacing the pending search.
                easyMapToolbarSearch.stopLiveSearchHandler();
                if (easyMapSearchHelper != null) {
                    typedQuery = s.toString();
                    if (typedQuery.length() >= LIVE_SEARCH_CHAR_LIMIT) {
                        easyMapSearchHelper.startSearchNoQuery();
                        easyMapSearchHelper.isSearchInProgress = true;
                        easyMapToolbarSearch.startLiveSearchHandler();
                    }
                }
            }
        });
        LayoutInflater ltInflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against lv for layout parameters but not attached (false), so that setMyAdapter
        // can add it as a list header later.
        upButtonContainer = ltInflater.inflate(R.layout.up_button,
                lv, false);
        upButton = (LinearLayout) upButtonContainer.findViewById(R.id.up_button_layout);
        // Runs last because it adds the directions view to mDrawer and looks up the drawer
        // widgets.
        setRightDrawer();
    }

    private void startStartActivity() {
        // The extra defaults to false, so StartActivity opens only when the launching intent asks
        // for it explicitly.
        if (getIntent().getBooleanExtra("is_need_start_activity", false)) {
            Intent toStart = new Intent(EasyMapActivity.this, StartActivity.class);
            startActivity(toStart);
        }
    }

    /**
     * Inserts a user point (user_point 1, favorite 0) into CompactMarkersDb and returns the server
     * id it stored. A null or empty pointId is replaced by a random int as text, which can be
     * negative, for example "-73". The name falls back to the address, and then to "". Missing
     * address, latitude or longitude are stored as "".
     */
    public String savePointInUserDb(String pointId, String pointName, String pointAddress,
                                    String pointLatitude, String pointLongitude) {
        DbManager db = new CompactMarkersDb(EasyMapActivity.this);
        ContentValues pointDataValues = new ContentValues();
        String storedServerId = pointId;
        if (storedServerId == null || storedServerId.equals("")) {
            Random rand = new Random();
            storedServerId = String.valueOf(rand.nextInt());
            pointDataValues.put("server_id", storedServerId);
        } else {
            pointDataValues.put("server_id", pointId);
        }
        if (pointName == null || pointName.equals(""))
            pointDataValues.put("name", pointAddress != null ? pointAddress : "");
        else pointDataValues.put("name", pointName);
        pointDataValues.put("country", "");
        pointDataValues.put("city", "");
        pointDataValues.put("address", pointAddress != null ? pointAddress : "");

        pointDataValues.put("icon_url", "");
        pointDataValues.put("latitude", pointLatitude != null ? pointLatitude : "");
        pointDataValues.put("longitude", pointLongitude != null ? pointLongitude : "");

        pointDataValues.put("more_info_url", "");
        pointDataValues.put("favorite", 0);
        pointDataValues.put("user_point", 1);
        pointDataValues.put("description", "");
        db.insert(pointDataValues);
        db.closeDatabase();
        return storedServerId;
    }

    //GETTING MARKERS

    private String[] getColumns() {
        // Chooses the marker columns by the "sqlite" value in VersionDb. The value stays 0 when
        // the table can't be ensured or has no rows. A stored "2" gives the 16-column list with
        // ratings and author; "1" or a missing value gives the basic 10 columns.
        int sqliteVersion = 0;
        DbManager db = new VersionDb(EasyMapActivity.this, mainDbFileName);
        if (db.ensureTable()) {
            SparseArray<HashMap<String, String>> sqliteVersionArray =
                    db.query(new String[]{"sqlite"});
            if (sqliteVersionArray != null && sqliteVersionArray.size() != 0) {
                sqliteVersion = Integer.valueOf(sqliteVersionArray.get(0).get("sqlite"));
            }
        }
        db.closeDatabase();
        if (sqliteVersion > 1) {
            return new String[]{"latitude", "longitude", "name", "icon_url", "server_id",
                    "more_info_url", "favorite", "id", "map_id",
                    "map_name", "descriptionAuthor", "website", "ratingPlus", "ratingMinus", "author", "recommended"
            };
        } else {
            return new String[]{"latitude", "longitude", "name", "icon_url", "server_id",
                    "more_info_url", "favorite", "id", "map_id", "map_name"
            };
        }
    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        Log.d(LOG_TAG, "getAllMarkers");
        Log.d(LOG_TAG, "isGetMarkersFromFavorites = " + isGetMarkersFromFavorites);
        if (isGetMarkersFromFavorites) {
            data = getAllMarkersFromFavorite();
            return data;
        } else if (isGetMarkersFromSearch) {
            data = getAllMarkersFromSearchToMap();
            return data;
        } else {
            String[] columns = getColumns();
            DbManager markersDb = new MarkersDb(EasyMapActivity.this, mainDbFileName);
            if (markersDb.hasTable()) {
                DbManager compactMarkersDb =
                        new CompactMarkersDb(EasyMapActivity.this);
                String[] columnsCompact = new String[]{"latitude", "longitude", "name", "icon_url", "server_id",
                        "more_info_url", "favorite", "id", "map_id", "map_name",};
                // A serverId is looked up first in the user's compact database, which only has the
                // basic columns; the main markers database is queried only when that lookup finds
                // nothing.
                if (serverId != null) {
                    data = compactMarkersDb.query(columnsCompact, "server_id=?", new String[]{serverId}, null, null, "id", null);
                    if (data.size() == 0)
                        data = markersDb.query(columns, "server_id=?",
                                new String[]{serverId}, null, null, "id", null);
                } else if (mapId != null) {
                    data = markersDb.query(columns, "map_id=?",
                            new String[]{mapId}, null, null, "id", null);
                }
                // Both databases are closed on this path even if only one was queried.
                markersDb.closeDatabase();
                compactMarkersDb.closeDatabase();
                return data;
            }
            markersDb.closeDatabase();
        }
        return null;
    }

    /**
     * Reads every row with favorite "1", ordered by id. An empty result shows a toast and clears
     * the favorites flag, so the next refresh falls back to the normal sources; the empty array is
     * still returned and assigned to data.
     */
    protected SparseArray<HashMap<String, String>> getAllMarkersFromFavorite() {
        DbManager compactMarkersDb = new CompactMarkersDb(EasyMapActivity.this);
        String[] columnsCompact = new String[]{"latitude", "longitude", "name", "icon_url", "server_id",
                "more_info_url", "favorite", "id", "map_id", "map_name", "description"};
        data = compactMarkersDb.query(columnsCompact, "favorite=?",
                new String[]{"1"}, null, null, "id", null);
        compactMarkersDb.closeDatabase();
        if (data.size() == 0) {
            Toast.makeText(EasyMapActivity.this,
                    getString(R.string.favorites_empty), Toast.LENGTH_LONG).show();
            isGetMarkersFromFavorites = false;
        }
        return data;
    }

    /**
     * Expands the saved search rows into markers for the map. A row without map_id is a single
     * point: its _id and is_history keys are removed and the missing marker fields are blanked. A
     * row with map_id is replaced by all markers of that map. Keys are renumbered 0..n-1 through
     * append(size): one point row plus a map with 3 markers gives keys 0 to 3.
     */
    private SparseArray<HashMap<String, String>> getAllMarkersFromSearchToMap() {
        SparseArray<HashMap<String, String>> results = new SparseArray<>();
        // The search view is closed before the results are read, so the map is visible once they
        // are shown.
        closeSearchView();
        EasySearchDb easySearchDb = new EasySearchDb(EasyMapActivity.this);
        SparseArray<HashMap<String, String>> dbResults = easySearchDb.query(easySearchDb.columns);
        easySearchDb.closeDatabase();
        for (int i = 0; i < dbResults.size(); i++) {
            HashMap<String, String> data = dbResults.get(i);
            String mapId = data.get("map_id");
            if (mapId == null || mapId.equals("")) {
                data.remove("_id");
                data.remove("is_history");
                data.put("icon_url", "");
                data.put("more_info_url", "");
                data.put("favorite", "");
                data.put("map_name", "");
                results.append(results.size(), data);
            } else {
                MarkersDb markersDb = new MarkersDb(EasyMapActivity.this, mainDbFileName);
                SparseArray<HashMap<String, String>> dbChildResults = markersDb.query(getColumns(), "map_id=?",
                        new String[]{mapId}, null, null, "id", null);
                markersDb.closeDatabase();
                for (int j = 0; j < dbChildResults.size(); j++) {
                    results.append(results.size(), dbChildResults.get(j));
                }
            }
        }
        if (results.size() == 0) {
            easyTracker.send(MapBuilder.createEvent("easy search", "finished search failed", "all points on map", null).build());
        } else {
            easyTracker.send(MapBuilder.createEvent("easy search", "finished search success", "all points on map", null).build());
        }
        return results;
    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        return markersAdapter;
    }

    //INFO WINDOW

    @Override
    protected void showInfoWindow(HashMap<String, String> markerData, View view, GoogleMap map) {
        // Range circles are hidden only when an info window is actually shown.
        if (infoWindowHelper != null) {
            infoWindowHelper.showInfoWindow(markerData, view, map);
            hideCircles();
        }
    }

    @Override
    protected void hideInfoWindow() {
        if (infoWindowHelper != null) {
            infoWindowHelper.hideInfoWindow();
        }
    }


    @Override
    public void setActionBarTitle() {
    }

    //NAVIGATION DRAWER

    private void setHomeButtonToActionBar(Toolbar toolbar) {
        // Create a DrawerToggle and set it to just change the icon
        // when the drawer has opened or closed.
        mDrawerToggle =
                new ActionBarDrawerToggle(this, mDrawer,
                        R.string.action_settings,
                        R.string.action_settings);
        mDrawer.setDrawerListener(mDrawerToggle);
    }

    // METHODS WHICH INITIALIZE THE RIGHT DRAWER

    private void setRightDrawer() {
        LayoutInflater li = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View directionsView = li.inflate(R.layout.get_directions_drawer,
                mDrawer, false);
        mDrawer.addView(directionsView);
        Button from = (Button) findViewById(R.id.get_directions_drawer_from);
        Button to = (Button) findViewById(R.id.get_directions_drawer_to);
        Button generate = (Button) findViewById(R.id.get_directions_drawer_generate);
        carImage = (ImageView) findViewById(R.id.get_directions_drawer_car);
        footImage = (ImageView) findViewById(R.id.get_directions_drawer_walk);
        carImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allocateCar();
            }
        });
        footImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allocateFoot();
            }
        });
        // Runs before RoutingHelper is built so that both icons have their alpha set and isByCar
        // is true at construction.
        allocateCar();
        routingHelper = new RoutingHelper(EasyMapActivity.this, easyTracker, myPreferencesManager,
                myLocationManager, isByCar, from, to, generate);

        myDownloadButton = (DownloadButton) findViewById(R.id.get_directions_drawer_toolbar_download);
        // titleColor comes from the superclass.
        myDownloadButton.setBackgroundColor(titleColor);
        progressBar = (ProgressBar) findViewById(R.id.get_directions_drawer_toolbar_progressbar);
        percentText = (TextView) findViewById(R.id.get_directions_drawer_toolbar_value);
        rightDrawerHaveMap = (LinearLayout) findViewById(R.id.get_directions_drawer_have_map);
        rightDrawerNoMap = (LinearLayout) findViewById(R.id.get_directions_drawer_toolbar);
    }

    /**
     * Routing needs the offline map fragment. If it isn't visible, the offline button is selected,
     * mapTrigger and the map_setting_type_user preference (2) are set, and the fragment is
     * replaced. The graph storage for routingType then starts loading, and a new background thread
     * waits until the fragment is ready (at most seven seconds) before readyToRoute draws the
     * route. If mapOsmForgeFragment is still null afterwards, no route is computed.
     */
    public void generateRoute(String routingType, double startLat, double startLng, double endLat, double endLng) {
        if (!(mapOsmForgeFragment != null && mapOsmForgeFragment.isVisible())) {
            allocateOfflineMapButton();
            mapTrigger = "offline_map";
            myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
            replaceFragment();
        }
        if (mapOsmForgeFragment != null) {
            mapOsmForgeFragment.loadGraphStorage(routingType);
            Thread routeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int waitedSeconds = 0;
                    // wait up to seven seconds for the map to become ready
                    while(!mapOsmForgeFragment.isReady() && waitedSeconds < 7) {
                        try {
                            Thread.sleep(1000);
                            ++waitedSeconds;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    mapOsmForgeFragment.readyToRoute(startLat, startLng, endLat, endLng);
                }
            });
            routeThread.start();
        }
    }

    /**
     * Also called from getAllMarkersFromSearchToMap, so loading search results always hides the
     * search field.
     */
    public void closeSearchView() {
        easyMapToolbarSearch.displaySearchView(false);
    }

    /**
     * clearParameters also clears the favorites flag, which getAllMarkers checks before the search
     * flag; without it the search results would not be read.
     */
    protected void searchPressFromKeyboard() {
        clearParameters();
        isGetMarkersFromSearch = true;
        refreshAllPossibleFragments();
    }

    @Override
    protected void setMyAdapter(Location loc, CircleView wireView, CircleSmallView wireViewSmall) {
        Log.d(LOG_TAG, "setMyAdapter");
        lastLocation = loc;
        if (lv != null) {
            upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes back to the top of the catalog, leaving favorites and search results.
                    clearParameters();
                    if (mapIdFirst != null) mapIdFirst = null;
                    if (serverId != null) serverId = null;
                    if (mapId != null) mapId = null;
                    if (data != null) data = null;
                    if (markersAdapter != null) markersAdapter = null;
                    refreshAllPossibleFragments();
                }
            });
            if (lv.getHeaderViewsCount() == 0)
                lv.addHeaderView(upButtonContainer);
            if (data != null && data.size() > 0) {
                setMarkersAdapter();
            } else {
                setCatalog();
            }
        }
    }

    private void setMarkersAdapter() {
        // The big circle is numbered 1. A small circle is added only when there are at least two
        // markers, since one marker has no second neighbour to mark.
        int circleNomer = 1;
        showBigCircle(circleNomer);
        if (data != null && data.size() > 1) {
            showFirstSmallCircle(circleNomer);
        }
        // The list is built from data re-ordered by mapHelper.sortData around lastLocation, and
        // the up button lets the user return to the catalog.
        markersAdapter =
                new MarkersAdapter(this,
                        mapHelper.sortData(lastLocation, data), null, null);
        upButton.setVisibility(View.VISIBLE);
        lv.setAdapter(markersAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar_search, menu);
        // Kept so other code in this class can reach the inflated menu items.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }
        boolean result = false;
        // Both handled items still fall through to the superclass, and its result is returned
        // instead of a local true.
        switch (item.getItemId()) {
            case R.id.action_bar_search:
                easyMapToolbarSearch.displaySearchView(true);
                break;
            case R.id.action_bar_favorites:
                isGetMarkersFromFavorites = true;
                refreshAllPossibleFragments();
                break;
        }
        result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SAVE_POINT_IN_ROUTE) {
            if (resultCode == RESULT_OK) {
                markersAdapter.refreshListView(
                        mapHelper.sortData(lastLocation, data));
            }
        } else if (requestCode == 6546) {
            if (resultCode == RESULT_OK) {
                String routingType = intent.getStringExtra("routingType");
                double startLat = intent.getDoubleExtra("startLat", 0);
                double startLng = intent.getDoubleExtra("startLng", 0);
                double endLat = intent.getDoubleExtra("endLat", 0);
                double endLng = intent.getDoubleExtra("endLng", 0);
                generateRoute(routingType, startLat, startLng, endLat, endLng);
            }
        }
        if (requestCode == 464) {
            if (resultCode == RESULT_OK) {
                double latitude = intent.getDoubleExtra("latitude", 0);
                double longitude = intent.getDoubleExtra("longitude", 0);
                String name = intent.getStringExtra("name");
                routingHelper.setStartCoordinates(latitude, longitude);
                routingHelper.setStartName(name);
            }
        }
        if (requestCode == 741) {
            if (resultCode == RESULT_OK) {
                double latitude = intent.getDoubleExtra("latitude", 0);
                double longitude = intent.getDoubleExtra("longitude", 0);
                String name = intent.getStringExtra("name");
                routingHelper.setEndCoordinates(latitude, longitude);
                routingHelper.setEndName(name);
            }
        }
    }

    @Override
    public void onPause() {
        // Both spice managers are passed to the same member in onPause that onResume pairs with
        // start.
        super.onPause();
        spiceManagerYandex.shouldStop();
        spiceManagerBing.shouldStop();
    }

    @Override
    public void onResume() {
        // On return, the managers are started, the marker list is re-sorted around lastLocation
        // and the action bar takes the theme title color. A progress thread is started only if
        // none is running, so at most one is created here.
        super.onResume();
        spiceManagerYandex.start(this);
        spiceManagerBing.start(this);
        if (markersAdapter != null) {
            markersAdapter.refreshListView(mapHelper.sortData(lastLocation, data));
        }
        ActionBar actionBar = getSupportActionBar();
        ThemeColorHelper themeHelper = new ThemeColorHelper(EasyMapActivity.this);
        if (actionBar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                actionBar.setBackgroundDrawable(new ColorDrawable(themeHelper.getTitleColor()));
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        if (showProgressThread == null || !showProgressThread.isAlive()) {
            showProgressThread =
                    downloadHelper.showProgress(progressBar, percentText, myDownloadButton, 0);
        }
    }

    /**
     * Reads the HTTP body and hands it to easyMapSearchHelper.parseAddressJson together with the
     * geoCoderType argument, which is 0 from the Yandex listener and 1 from the Bing listener. A null
     * body or an IOException ends the search instead, so the in-progress state is always closed
     * out.
     */
    final void convertResponseToString(Response response, int geoCoderType) {
        String result = null;
        ResponseHelper responseHelper = new ResponseHelper();
        try {
            result = responseHelper.responseToString(response);
            if (result == null) easyMapSearchHelper.searchFinished();
            else
                easyMapSearchHelper.parseAddressJson(result, geoCoderType);
        } catch (IOException e) {
            easyMapSearchHelper.searchFinished();
        }
    }

    // PERFORM CALL TO YANDEX OR BING SEARCH API

    protected void searchByAddress(String address) {
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(EasyMapActivity.this);
        String centerLatitude = myPreferencesManager.loadStringPreferences("latitude_center");
        String centerLongitude = myPreferencesManager.loadStringPreferences("longitude_center");
        String language = Locale.getDefault().getLanguage();
        if (language.equals("ru") || language.equals("en")) {
            String locale;
            if (language.equals("ru")) {
                locale = "ru_RU";
            } else {
                locale = "en_US";
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                YandexSearchRequest yandexSearchRequest = new YandexSearchRequest(address, centerLatitude,
                        centerLongitude, locale);
                spiceManagerYandex.execute(yandexSearchRequest, "address_search_yandex", DurationInMillis.ONE_WEEK,
                        new YandexRequestListener());
            } else {
                String encodedQuery = null;
                try {
                    encodedQuery = URLEncoder.encode(address, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    // If UTF-8 encoding fails, the method returns without sending any request.
                    return;
                }
                // Yandex takes the centre as longitude,latitude, while the Bing URL below uses
                // latitude,longitude; both ask for at most 2 results.
                String url = "http://geocode-maps.yandex.ru/1.x/?geocode=" + encodedQuery + "&format=json" +
                        "&ll=" + centerLongitude + "," + centerLatitude + "&spn=5,5"
                        + "&lang=" + locale + "&results=2";
                MyTaskGet myTaskGet = new MyTaskGet(EasyMapActivity.this,
                        LOG_TAG + "_Yandex");
                myTaskGet.execute(url);
            }
        } else {
            Log.d(LOG_TAG, "bing query = " + address);
            BingSearchRequest bingSearchRequest = new BingSearchRequest(address, centerLatitude + "," + centerLongitude);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                spiceManagerBing.execute(bingSearchRequest, "address_search_bing", DurationInMillis.ONE_WEEK, new BingRequestListener());
            } else {
                String encodedQuery = null;
                try {
                    encodedQuery = URLEncoder.encode(address, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    return;
                }
                // The key index comes from randInt(1, 2), so it is always 1 or 2 of
                // bingSearchRequest.keys.
                String url = "http://dev.virtualearth.net/REST/v1/Locations/" +
                        "?query=" + encodedQuery + "&key=" + bingSearchRequest.keys[randInt(1, 2)]
                        + "&userLocation=" + centerLatitude + "," + centerLongitude
                        + "&culture=" + Locale.getDefault().getLanguage() + "&maxResults=2";
                MyTaskGet myTaskGet = new MyTaskGet(EasyMapActivity.this,
                        LOG_TAG + "_Bing");
                myTaskGet.execute(url);
            }
        }
    }

    /**
     * Both bounds are inclusive: for (1, 2), nextInt(2) yields 0 or 1, and adding 1 gives 1 or 2.
     */
    private int randInt(int min, int max) {
        Random rand = new Random();
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    /**
     * A failed request or a null reply ends the search; a reply is decoded with mode 0.
     */
    final class YandexRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            easyMapSearchHelper.searchFinished();
        }

        @Override
        public void onRequestSuccess(final Response result) {
            if (result != null) {
                convertResponseToString(result, 0);
            } else {
                easyMapSearchHelper.searchFinished();
            }
        }
    }

    /**
     * Same as the Yandex listener, except that replies are decoded with mode 1.
     */
    final class BingRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            easyMapSearchHelper.searchFinished();
        }

        @Override
        public void onRequestSuccess(final Response result) {
            if (result != null) {
                convertResponseToString(result, 1);
            } else {
                easyMapSearchHelper.searchFinished();
            }
        }
    }
}
