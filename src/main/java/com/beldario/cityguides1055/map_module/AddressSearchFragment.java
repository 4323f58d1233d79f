/*
 * Lets the user look up an address offline, in local SQLite tables, or online, through the Yandex
 * or Bing geocoder chosen by device language, and shows the matches in one list. The editor's Done
 * action starts a search. The offline radio runs a background task that queries a full-text table
 * or falls back to LIKE queries. The online radio sends a request through RoboSpice below API 21
 * or through a GET task from API 21 on. Results reach listView through one of three adapters, and
 * clearing the query box brings back the history of user points, while online failures end in
 * loadResults, whose dialog can retry the online search.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.AddressSearchDb;
import com.beldario.cityguides1055.database.AddressSearchVirtualDb;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.database.VersionDb;
import com.beldario.cityguides1055.helper.Helper;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.MyTaskGet;
import com.beldario.cityguides1055.map_module.search.AddressItem;
import com.beldario.cityguides1055.network.address_search.AddressBingSearchService;
import com.beldario.cityguides1055.network.address_search.AddressYandexSearchService;
import com.beldario.cityguides1055.network.address_search.BingResultParser;
import com.beldario.cityguides1055.network.address_search.BingSearchRequest;
import com.beldario.cityguides1055.network.address_search.YandexResultParser;
import com.beldario.cityguides1055.network.address_search.YandexSearchRequest;
import com.beldario.cityguides1055.network.ResponseHelper;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Logger;

import retrofit.client.Response;

/**
 * Hosted by SearchActivity: onAttach casts the activity and registers this fragment on it, and the
 * rest of the class reads the activity's shared fields such as the database file names,
 * addressSearchDb and the location manager.
 */
public class AddressSearchFragment extends Fragment {

    final String LOG_TAG = "AddressSearchFragment";
    Logger log = Helper.getMyLog(AddressSearchFragment.class.getName());
    EasyTracker easyTracker;

    View fragmentView;
    ListView listView;
    TextView hintView;

    /**
     * DB schema version read from VersionDb by the LIKE-based offline search; it stays 0 until
     * that search runs, chooses the query shape there (5 and above search msa_search) and is
     * handed to the offline adapter.
     */
    int currentVersion;

    LinearLayout toolbar, typeChooser;
    RadioButton offlineRadio, onlineRadio;
    EditText editText;
    SearchActivity searchActivity;
    ProgressBar loader;

    /**
     * Current query text, written by the text watcher on every keystroke and by the Done action;
     * the search methods, including the offline background task, read this field instead of taking
     * a parameter.
     */
    String myTextQuery;

    /**
     * Created in onCreateView; the radio and focus listeners use it to expand the type chooser
     * when it is collapsed.
     */
    AddressSearchAnimation addressSearchAnimation;

    /**
     * One manager per geocoder service, started in onResume and stopped in onPause, and used only
     * below API 21.
     */
    protected SpiceManager spiceManagerYandex = new SpiceManager(
            AddressYandexSearchService.class);
    protected SpiceManager spiceManagerBing = new SpiceManager(
            AddressBingSearchService.class);
    /**
     * Last parsed online results; setAddressAdapter reads it, and null or empty shows the hint
     * instead of a list.
     */
    ArrayList<AddressItem> addressItems;

    /**
     * Row cap passed as the last argument of every offline address query.
     */
    final String SEARCH_BY_NAME_LIMIT = "250";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach");
        // The cast throws ClassCastException if the host is any other activity; the back-reference
        // lets the activity reach this fragment.
        searchActivity = (SearchActivity) activity;
        searchActivity.addressSearchFragment = this;
    }

    /**
     * Builds or rebuilds the view, binds the widgets, fills the list with the history of user
     * points and wires the radio, editor, focus and text listeners that start every search.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log.info("AddressSearchFragment start");
        // Each call of onCreateView sends one analytics event, so a recreated view counts again.
        easyTracker = EasyTracker.getInstance(searchActivity);
        easyTracker.send(MapBuilder.createEvent("search", "address search", "loads", null).build());
        // A view kept from an earlier onCreateView is detached from its old parent first, since a
        // view can have only one parent.
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) parent.removeView(fragmentView);
        }
        // An InflateException is swallowed: fragmentView then keeps what it held before, the
        // earlier view on a recreate or null the first time, and a null view means no listeners
        // are set and null is returned.
        try {
            fragmentView = inflater.inflate(R.layout.search_by_address, container, false);
        } catch (InflateException e) {
        }
        if (fragmentView != null) {
            editText = (EditText) fragmentView.findViewById(R.id.search_by_address_edit_text);
            listView = (ListView) fragmentView.findViewById(R.id.search_by_address_listview);
            hintView = (TextView) fragmentView.findViewById(R.id.search_by_address_hint);
            loader = (ProgressBar) fragmentView.findViewById(R.id.search_by_address_loader);

            offlineRadio = (RadioButton) fragmentView.findViewById(R.id.search_by_address_offline_radio);
            onlineRadio = (RadioButton) fragmentView.findViewById(R.id.search_by_address_online_radio);

            //Set default checkbox
            onlineRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
            //Set radio buttons texts
            offlineRadio.setText(getString(R.string.default_offline));
            //Set offline
            offlineRadio.setOnClickListener(new View.OnClickListener() {
                // Expands the type chooser if needed, focuses the box with the keyboard up, then
                // makes offline the only checked choice; the Lavender background marks the active
                // choice.
                public void onClick(View v) {
                    if (addressSearchAnimation.isCollapsed()) {
                        addressSearchAnimation.switchTypeChooser();
                    }
                    editText.requestFocus();
                    searchActivity.showKeyboard();
                    // RadioButton.toggle never unchecks a checked button, so offline ends checked
                    // whatever its state before, and online is cleared by hand.
                    offlineRadio.toggle();
                    onlineRadio.setChecked(false);

                    offlineRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
                    onlineRadio.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
            });
            // Same steps as the offline listener with the two buttons swapped.
            onlineRadio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (addressSearchAnimation.isCollapsed()) {
                        addressSearchAnimation.switchTypeChooser();
                    }
                    editText.requestFocus();
                    searchActivity.showKeyboard();
                    onlineRadio.toggle();
                    offlineRadio.setChecked(false);

                    onlineRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
                    offlineRadio.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
            });

            typeChooser = (LinearLayout) fragmentView.findViewById(R.id.search_by_address_choose_type);

            // The listeners above use this field, but they only fire after onCreateView returns,
            // by which time it is set.
            addressSearchAnimation = new AddressSearchAnimation(searchActivity, typeChooser, listView);

            toolbar = (LinearLayout) fragmentView.findViewById(R.id.search_by_address_toolbar);
            ThemeColorHelper themeColorHelper = new ThemeColorHelper(searchActivity);
            toolbar.setBackgroundColor(themeColorHelper.getColor());

            //Set search by address history adapter
            DbManager myMarkersDatabaseManager = new CompactMarkersDb(searchActivity);
            // The history holds markers flagged user_point=1, newest id first, with name,
            // coordinates and server id; the database is closed before the adapter is built, so
            // the adapter works only from the returned array.
            SparseArray<HashMap<String, String>> All_Markers = myMarkersDatabaseManager.query(new String[]{"name", "latitude", "longitude", "server_id"},
                    "user_point=?",
                    new String[]{"1"}, null, null, "id DESC", null);
            myMarkersDatabaseManager.closeDatabase();
            SearchByAddressHistoryAdapter adapter = new SearchByAddressHistoryAdapter(searchActivity, All_Markers, searchActivity.myLocationManager);
            listView.setAdapter(adapter);

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    // Only the Done action searches; any other action just returns false.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        myTextQuery = v.getText().toString();
                        // A query of only spaces shows a toast instead of searching, which is why
                        // the offline word split always finds a first word.
                        if (myTextQuery.trim().length() > 0) {
                            // The old list is cleared and the hint and spinner shown before the
                            // search starts; the result handlers hide the spinner again.
                            listView.setAdapter(null);
                            hintView.setText(getString(R.string.search_by_address_hint));
                            hintView.setVisibility(View.VISIBLE);
                            loader.setVisibility(View.VISIBLE);
                            if (offlineRadio.isChecked()) {
                                // With the full-text table in use, a new AddressSearchVirtualDb is
                                // opened on the activity's address file for each search and stored
                                // on the activity, where the background task reads it.
                                if (SearchActivity.ADDRESS_SEARCH_WITHOUT_VIRTUAL_TABLE == false) {
                                    searchActivity.addressSearchDb = new AddressSearchVirtualDb(searchActivity, searchActivity.addressSearchDbFileName);
                                }
                                searchByAddressOffline();
                            } else if (onlineRadio.isChecked()) {
                                // When offline, no request is sent and the error dialog shows.
                                if (searchActivity.isOnline(searchActivity)) {
                                    searchByAddressOnline();
                                } else {
                                    loadResults(null, 1);
                                }
                            }
                        } else {
                            Toast.makeText(searchActivity, searchActivity.getString(R.string.default_enter_place), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Returning false lets the editor's default handling of the action run as
                    // well.
                    return false;
                }
            });

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus alone also expands a collapsed type chooser.
                    if (hasFocus) {
                        if (addressSearchAnimation.isCollapsed()) {
                            addressSearchAnimation.switchTypeChooser();
                        }
                    }
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    myTextQuery = s.toString();
                    // Emptying the box swaps any results back for the history list under its
                    // header, using the same query as the initial load, and hides the spinner;
                    // non-empty text only updates myTextQuery.
                    if (myTextQuery.length() == 0) {
                        hintView.setText(getString(R.string.search_by_address_history_header));
                        hintView.setVisibility(View.VISIBLE);
                        DbManager myMarkersDatabaseManager = new CompactMarkersDb(searchActivity);
                        SparseArray<HashMap<String, String>> All_Markers = myMarkersDatabaseManager.query(new String[]{"name", "latitude", "longitude", "server_id"},
                                "user_point=?",
                                new String[]{"1"}, null, null, "id DESC", null);
                        myMarkersDatabaseManager.closeDatabase();
                        SearchByAddressHistoryAdapter adapter = new SearchByAddressHistoryAdapter(searchActivity, All_Markers, searchActivity.myLocationManager);
                        listView.setAdapter(adapter);
                        loader.setVisibility(View.GONE);
                    }
                }
            });
        }
        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        searchActivity.hideSoftKeyboard();
        // Paired with start in onResume, so the managers run only while the fragment is resumed.
        spiceManagerYandex.shouldStop();
        spiceManagerBing.shouldStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        spiceManagerYandex.start(searchActivity);
        spiceManagerBing.start(searchActivity);
    }

    /**
     * Picks the geocoder by device language and the transport by API level; it reads myTextQuery
     * and the map center and leaves showing results to the listeners or the response handlers.
     */
    protected void searchByAddressOnline() {
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(searchActivity);
        // The map center comes from preferences as strings and goes into the request unchanged;
        // the Yandex path sends it as longitude,latitude and the Bing path as latitude,longitude.
        String Center_latitude = myPreferencesManager.loadStringPreferences("latitude_center");
        String Center_longitude = myPreferencesManager.loadStringPreferences("longitude_center");
        String language = Locale.getDefault().getLanguage();
        // Only Russian and English device languages use Yandex, mapped to ru_RU or en_US; any
        // other, such as German "de", goes to Bing with the bare language code as culture.
        if (language.equals("ru") || language.equals("en")) {//search by yandex address
            //language
            String lang;
            if (language.equals("ru")) {
                lang = "ru_RU";
            } else {
                lang = "en_US";
            }
            // Below API 21, requests go through RoboSpice with a week-long cache (604800000 ms = 7
            // days) kept per query and language. From API 21 on, a plain GET task is used and its
            // result comes back outside this class.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                YandexSearchRequest request = new YandexSearchRequest(myTextQuery, Center_latitude, Center_longitude, lang);
                // cached for one week
                spiceManagerYandex.execute(request, "address_search_yandex_" + lang + "_" + myTextQuery, 604800000L, new YandexRequestListener());
            } else {
                String query;
                try {
                    // UTF-8 is a charset every Java platform supports, so this catch branch is not
                    // expected to run.
                    query = URLEncoder.encode(myTextQuery, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    return;
                }
                // Asks for at most two results near the map center, as the Bing path does.
                new MyTaskGet(searchActivity, "AddressSearchFragment_Yandex").execute("http://geocode-maps.yandex.ru/1.x/?geocode=" + query + "&format=json&ll=" + Center_longitude + "," + Center_latitude + "&spn=5,5&lang=" + lang + "&results=2");
            }
        } else {//search by bing address
            // The request object is built on every API level: below 21 it is executed, and from 21
            // on only its first key is read into the URL.
            BingSearchRequest request = new BingSearchRequest(myTextQuery, Center_latitude + "," + Center_longitude);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // cached for one week
                spiceManagerBing.execute(request, "address_search_bing_" + Locale.getDefault().getLanguage() + "_" + myTextQuery, 604800000L, new BingRequestListener());
            } else {
                String query;
                try {
                    query = URLEncoder.encode(myTextQuery, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    return;
                }
                new MyTaskGet(searchActivity, "AddressSearchFragment_Bing").execute("http://dev.virtualearth.net/REST/v1/Locations/?query=" + query + "&key=" + request.keys[0] + "&userLocation=" + Center_latitude + "," + Center_longitude + "&culture=" + Locale.getDefault().getLanguage() + "&maxResults=2");
            }
        }
    }

    /**
     * Turns a raw Bing response body into addressItems and shows them; a null body, as from a
     * failed conversion, goes to the error dialog.
     */
    public void parseBingAddress(String response) {
        if (response != null) {
            BingResultParser bingResultParser = new BingResultParser();
            addressItems = bingResultParser.parse(response);
            setAddressAdapter();
        } else {
            loadResults(null, 1);
        }
    }

    /**
     * Same flow as parseBingAddress with the Yandex parser.
     */
    public void parseYandexRequest(String response) {
        if (response != null) {
            YandexResultParser yandexResultParser = new YandexResultParser();
            addressItems = yandexResultParser.parse(response);
            setAddressAdapter();
        } else {
            loadResults(null, 1);
        }
    }

    /**
     * Callbacks RoboSpice delivers for the Bing request: failure opens the error dialog, success
     * converts the body to text and parses it.
     */
    public class BingRequestListener implements
            RequestListener<Response> {

        public void onRequestFailure(SpiceException e) {
            loadResults(null, 1);
        }

        public void onRequestSuccess(Response response) {
            parseBingAddress(convertResponseToString(response));
        }
    }

    /**
     * Yandex counterpart of BingRequestListener.
     */
    class YandexRequestListener implements
            RequestListener<Response> {

        public void onRequestFailure(SpiceException e) {
            loadResults(null, 1);
        }

        public void onRequestSuccess(Response result) {
            parseYandexRequest(convertResponseToString(result));
        }
    }

    /**
     * Returns the body text from ResponseHelper, or null when it throws IOException or yields
     * null; the parse methods treat null as a failed request.
     */
    final String convertResponseToString(Response response) {
        String result = null;
        try {
            ResponseHelper responseHelper = new ResponseHelper();
            String str = responseHelper.responseToString(response);
            if (str != null) {
                result = str;
            }
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Any non-zero error hides the spinner and shows a no-connection dialog; OK only closes it,
     * while Try again reruns searchByAddressOnline with the current myTextQuery. Error 0 only logs
     * the object, and every shown caller passes null and 1.
     */
    public void loadResults(Object object, int error) {
        Log.d(LOG_TAG, "object= " + object);
        if (error != 0) {
            loader.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(searchActivity);
            builder.setMessage(getResources().getString(R.string.start_no_internet_connection));
            builder.setPositiveButton(getResources().getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.default_try_again), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    searchByAddressOnline();
                }
            });
            builder.show();
        }
    }

    /**
     * Runs the query off the main thread and fills the list in onPostExecute; the path taken
     * depends on ADDRESS_SEARCH_WITHOUT_VIRTUAL_TABLE and on whether the FTS table exists.
     */
    final void searchByAddressOffline() {
        Log.d(LOG_TAG, "Start search by address offline");
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
                SparseArray<HashMap<String, String>> searchByAddressResults = null;
                if (searchActivity.ADDRESS_SEARCH_WITHOUT_VIRTUAL_TABLE == true) {
                    Log.d(LOG_TAG, "ADDRESS_SEARCH_WITHOUT_VIRTUAL_TABLE == true");
                    searchByAddressResults = searchAddressOfflineWithoutVirtualTable();
                } else {
                    Log.d(LOG_TAG, "ADDRESS_SEARCH_WITHOUT_VIRTUAL_TABLE == false");
                    // If the FTS table is absent, this falls back to the plain LIKE search.
                    if (searchActivity.addressSearchDb.ensureTable()) {
                        // The cast holds because the Done action stored an AddressSearchVirtualDb
                        // on the activity whenever the flag is false.
                        searchByAddressResults = searchByAddressOfflineVirtualTableExisting((AddressSearchVirtualDb) searchActivity.addressSearchDb);
                    } else {
                        searchByAddressResults = searchAddressOfflineWithoutVirtualTable();
                    }
                }
                return searchByAddressResults;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> searchByAddressResults) {

                SparseArray<HashMap<String, String>> addressesSparseArray = null;
                // Null or empty results leave addressesSparseArray null, which shows the
                // empty-search hint.
                if (searchByAddressResults != null && searchByAddressResults.size() != 0) {
                    // Address rows (msa_address) are re-keyed into the msla_* names the offline
                    // adapter expects. Marker rows pass through unchanged.
                    if (searchByAddressResults.get(0).get("msa_address") != null) {//bd to new AddressSearch
                        addressesSparseArray = new SparseArray<HashMap<String, String>>();
                        // Rows are read by keys 0 to size-1 and put back under the same keys.
                        for (int i = 0; i < searchByAddressResults.size(); i++) {
                            String msla_name = searchByAddressResults.get(i).get("msa_address");
                            // When the address contains "|", its first character is dropped, e.g.
                            // "|Lenina 5" becomes "Lenina 5".
                            if (msla_name.contains("|") && msla_name.length() >= 2) {
                                msla_name = msla_name.substring(1, msla_name.length());
                            }
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("msla_name", msla_name);
                            map.put("msla_latitude", searchByAddressResults.get(i).get("latitude"));
                            map.put("msla_longitude", searchByAddressResults.get(i).get("longitude"));
                            addressesSparseArray.put(i, map);
                        }
                    } else {//bd to old MarkersDB
                        addressesSparseArray = searchByAddressResults;
                    }
                }

                if (addressesSparseArray != null && addressesSparseArray.size() != 0) {
                    hintView.setVisibility(View.GONE);
                    // currentVersion is whatever the last LIKE search read, or 0 if only the
                    // full-text path has run.
                    SearchByAddressOfflineAdapter adapter = new SearchByAddressOfflineAdapter(searchActivity, addressesSparseArray, currentVersion, searchActivity.myLocationManager);
                    listView.setAdapter(adapter);
                } else {
                    hintView.setVisibility(View.VISIBLE);
                    hintView.setText(getString(R.string.default_empty_search));
                    listView.setAdapter(null);
                }
                loader.setVisibility(View.GONE);
            }

        };
        // Run on the thread pool where the API supports it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute();
        }
    }

    /**
     * Queries the FTS table with a MATCH expression of prefix terms, returning latitude, longitude
     * and msa_address rows up to SEARCH_BY_NAME_LIMIT.
     */
    final SparseArray<HashMap<String, String>> searchByAddressOfflineVirtualTableExisting(AddressSearchVirtualDb addressSearchDb) {
        //Get query words
        ArrayList<String> queryByWords = separateQueryByWords(myTextQuery);
        Log.d(LOG_TAG, "queryByWords= " + queryByWords);
        // Builds the FTS MATCH expression with each word as a prefix term, for example "a b c"
        // gives "a* b* c*".
        String[] queryValues = new String[]{""};
        // The editor action refuses a query of spaces only, so there is always a first word.
        queryValues[0] = queryByWords.get(0) + "*";
        if (queryByWords.size() > 1) {
            for (int i = 1; i < queryByWords.size(); i++) {
                queryValues[0] = queryValues[0] + " " + queryByWords.get(i) + "*";
            }
        }
        Log.d(LOG_TAG, "queryValues= " + queryValues[0]);

        // The whole MATCH expression is one bound argument, so the words never become part of the
        // SQL text.
        SparseArray<HashMap<String, String>> searchByAddressResults = addressSearchDb.query(new String[]{"latitude", "longitude", "msa_address"},
                "msa_search MATCH ?",
                queryValues, null, null, null, SEARCH_BY_NAME_LIMIT);
        return searchByAddressResults;
    }

    /**
     * Fallback LIKE search; the table and column it uses depend on whether the address table
     * exists and on the DB version, and it updates currentVersion as a side effect.
     */
    final SparseArray<HashMap<String, String>> searchAddressOfflineWithoutVirtualTable() {
        //Change query
        String newQuery = "";
        // Spaces become underscores, and in LIKE an underscore matches any one character, so "red
        // square" becomes "red_square" and still matches "red square". newQuery is the same text
        // with its first letter uppercased, "Red_square", used as a second pattern.
        String lowerQuery = myTextQuery.toLowerCase().replace(" ", "_");
        if (!lowerQuery.equals("")) {
            String bigLetter = lowerQuery.substring(0, 1).toUpperCase();
            newQuery = lowerQuery.substring(1);
            newQuery = bigLetter + newQuery;
            newQuery = newQuery.replace(" ", "_");
            Log.d(LOG_TAG, "newQuery= " + newQuery);
        }
        //Get current DB version
        VersionDb versionDb = new VersionDb(searchActivity, searchActivity.mainDbFileName);
        // The version is read from the sqlite column of the first row; a missing table, a null
        // result or no rows leave currentVersion unchanged, and Integer.valueOf throws
        // NumberFormatException if the value is not a number.
        if (versionDb.ensureTable()) {
            SparseArray<HashMap<String, String>> versions = versionDb.query(new String[]{"sqlite"});
            if (versions != null) {
                if (versions.size() != 0) {
                    currentVersion = Integer.valueOf(versions.get(0).get("sqlite"));
                }
            }
        }
        versionDb.closeDatabase();

        // Both managers are opened on the main DB file before the branch and both closed at the
        // end, whichever one was queried.
        DbManager markersDatabaseManager = new MarkersDb(searchActivity, searchActivity.mainDbFileName);

        AddressSearchDb addressSearchDb = new AddressSearchDb(searchActivity, searchActivity.mainDbFileName);

        SparseArray<HashMap<String, String>> searchByAddressResults = null;
        if (addressSearchDb.ensureTable()) {
            // From version 5 on, the msa_search column is searched word by word; older files are
            // searched on msa_address with the whole query.
            if (currentVersion >= 5) {
                // Lowercases, drops hyphens and removes street-type words only when they have a
                // space on each side, so "nevsky avenue 28" becomes "nevsky 28", while a type word
                // at the very start or end of the text stays.
                String cleanedQuery = myTextQuery.toLowerCase().replace("-", "").replace(" проспект ", " ").replace(" улица ", " ").replace(" набережная ", " ").replace(" набережная ", " ").replace(" аллея ", " ").replace(" бульвар ", " ").replace(" дорога ", " ").replace(" линия ", " ").replace(" луч ", " ").replace(" переулок ", " ").replace(" площадь ", " ").replace(" проезд ", " ").replace(" разъезд ", " ").replace(" ряд ", " ").replace(" территория ", " ").replace(" тракт ", " ").replace(" тупик ", " ").replace(" шоссе ", " ").replace(" alley ", " ").replace(" lane ", " ").replace(" road ", " ").replace(" avenue ", " ").replace(" street ", " ").replace(" straße ", " ").replace(" calle ", " ").replace(" rua ", " ").replace(" rue ", " ");
                ArrayList<String> queryWords = new ArrayList<String>();
                String tempQuery = "";
                // Splits on spaces, collapsing runs of spaces.
                for (char ch : cleanedQuery.toCharArray()) {
                    if (ch == ' ') {
                        Log.d(LOG_TAG, "tempQuery= " + tempQuery);
                        if (!tempQuery.equals("")) {
                            queryWords.add(tempQuery);
                            tempQuery = "";
                        }
                        continue;
                    }
                    tempQuery += ch;
                }
                if (!tempQuery.equals("")) {
                    queryWords.add(tempQuery);
                }

                // One word: first a pattern with a leading % only, so the column must end with the
                // word, then, if nothing matches, % on both sides. Patterns for several words join
                // them with no separator, e.g. "nevsky" and "28" give "%nevsky28" and "%28nevsky".
                if (queryWords.size() == 1) {
                    Log.d(LOG_TAG, "One word in query");
                    searchByAddressResults = addressSearchDb.query(new String[]{"latitude", "longitude", "msa_address"},
                            "msa_search LIKE ?",
                            new String[]{"%" + queryWords.get(0)}, null, null, null, SEARCH_BY_NAME_LIMIT);
                    if (searchByAddressResults.size() == 0) {
                        searchByAddressResults = addressSearchDb.query(new String[]{"latitude", "longitude", "msa_address"},
                                "msa_search LIKE ?",
                                new String[]{"%" + queryWords.get(0) + "%"}, null, null, null, SEARCH_BY_NAME_LIMIT);
                    }
                } else if (queryWords.size() == 2) {
                    // Two words: both orders, end-anchored first and then anywhere.
                    Log.d(LOG_TAG, "Two words in query");
                    searchByAddressResults = addressSearchDb.query(new String[]{"latitude", "longitude", "msa_address"},
                            "msa_search LIKE ? OR msa_search LIKE ?",
                            new String[]{"%" + queryWords.get(0) + queryWords.get(1), "%" + queryWords.get(1) + queryWords.get(0)}, null, null, null, SEARCH_BY_NAME_LIMIT);
                    if (searchByAddressResults.size() == 0) {
                        searchByAddressResults = addressSearchDb.query(new String[]{"latitude", "longitude", "msa_address"},
                                "msa_search LIKE ? OR msa_search LIKE ?",
                                new String[]{"%" + queryWords.get(0) + queryWords.get(1) + "%", "%" + queryWords.get(1) + queryWords.get(0) + "%"}, null, null, null, SEARCH_BY_NAME_LIMIT);
                    }
                } else if (queryWords.size() == 3) {
                    // Three words: all six orders, with the same two-step widening.
                    Log.d(LOG_TAG, "Three words in query");
                    searchByAddressResults = addressSearchDb.query(new String[]{"latitude", "longitude", "msa_address"},
                            "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
                                    "OR msa_search LIKE ?",
                            new String[]{"%" + queryWords.get(0) + queryWords.get(1) + queryWords.get(2), "%" + queryWords.get(2) + queryWords.get(1) + queryWords.get(0),
                                    "%" + queryWords.get(1) + queryWords.get(0) + queryWords.get(2), "%" + queryWords.get(0) + queryWords.get(2) + queryWords.get(1),
                                    "%" + queryWords.get(1) + queryWords.get(2) + queryWords.get(0), "%" + queryWords.get(2) + queryWords.get(0) + queryWords.get(1)},
                            null, null, null, SEARCH_BY_NAME_LIMIT);
                    if (searchByAddressResults.size() == 0) {
                        searchByAddressResults = addressSearchDb.query(new String[]{"latitude", "longitude", "msa_address"},
                                "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
                                        "OR msa_search LIKE ?",
                                new String[]{"%" + queryWords.get(0) + queryWords.get(1) + queryWords.get(2) + "%", "%" + queryWords.get(2) + queryWords.get(1) + queryWords.get(0) + "%",
                                        "%" + queryWords.get(1) + queryWords.get(0) + queryWords.get(2) + "%", "%" + queryWords.get(0) + queryWords.get(2) + queryWords.get(1) + "%",
                                        "%" + queryWords.get(1) + queryWords.get(2) + queryWords.get(0) + "%", "%" + queryWords.get(2) + queryWords.get(0) + queryWords.get(1) + "%"},
                                null, null, null, SEARCH_BY_NAME_LIMIT);
                    }
                } else if (queryWords.size() == 4) {
                    // Four words are not fully permuted: only the orderings of the first three
                    // words are tried, with the fourth appended after them.
                    searchByAddressResults = addressSearchDb.query(new String[]{"latitude", "longitude", "msa_address"},
                            "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
                                    "OR msa_search LIKE ?",
                            new String[]{"%" + queryWords.get(0) + queryWords.get(1) + queryWords.get(2) + queryWords.get(3),
                                    "%" + queryWords.get(2) + queryWords.get(1) + queryWords.get(0) + queryWords.get(3),
                                    "%" + queryWords.get(1) + queryWords.get(0) + queryWords.get(2) + queryWords.get(3),
                                    "%" + queryWords.get(0) + queryWords.get(2) + queryWords.get(1) + queryWords.get(3),
                                    "%" + queryWords.get(1) + queryWords.get(2) + queryWords.get(0) + queryWords.get(3),
                                    "%" + queryWords.get(2) + queryWords.get(0) + queryWords.get(1) + queryWords.get(3)},
                            null, null, null, SEARCH_BY_NAME_LIMIT);
                    // The retry puts % only between the three permuted words and the fourth, so
                    // the fourth must still end the value but may follow other text.
                    if (searchByAddressResults.size() == 0) {
                        searchByAddressResults = addressSearchDb.query(new String[]{"latitude", "longitude", "msa_address"},
                                "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ?" +
                                        "OR msa_search LIKE ?",
                                new String[]{"%" + queryWords.get(0) + queryWords.get(1) + queryWords.get(2) + "%" + queryWords.get(3),
                                        "%" + queryWords.get(2) + queryWords.get(1) + queryWords.get(0) + "%" + queryWords.get(3),
                                        "%" + queryWords.get(1) + queryWords.get(0) + queryWords.get(2) + "%" + queryWords.get(3),
                                        "%" + queryWords.get(0) + queryWords.get(2) + queryWords.get(1) + "%" + queryWords.get(3),
                                        "%" + queryWords.get(1) + queryWords.get(2) + queryWords.get(0) + "%" + queryWords.get(3),
                                        "%" + queryWords.get(2) + queryWords.get(0) + queryWords.get(1) + "%" + queryWords.get(3)}, null, null, null, SEARCH_BY_NAME_LIMIT);
                    }
                } else {
                    // Zero words, as from a query of hyphens only, or five and more, fall back to
                    // the whole lowerQuery and newQuery anywhere in msa_search.
                    searchByAddressResults = addressSearchDb.query(new String[]{"latitude", "longitude", "msa_address"},
                            "msa_search LIKE ? OR msa_search LIKE ?",
                            new String[]{"%" + lowerQuery + "%", "%" + newQuery + "%"},
                            null, null, null, SEARCH_BY_NAME_LIMIT);
                }
            } else {
                // Before version 5, the whole-query patterns are matched against msa_address.
                searchByAddressResults = addressSearchDb.query(new String[]{"latitude", "longitude", "msa_address"},
                        "msa_address LIKE ? OR msa_address LIKE ?",
                        new String[]{"%" + lowerQuery + "%", "%" + newQuery + "%"}, null, null, null, SEARCH_BY_NAME_LIMIT);
            }
        } else {
            // Without an address table, marker addresses in the main DB are searched. The rows
            // have different keys (no msa_address), so onPostExecute passes them through as they
            // are.
            searchByAddressResults = markersDatabaseManager.query(new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "address"},
                    "address LIKE ? OR address LIKE ?",
                    new String[]{"%" + lowerQuery + "%", "%" + newQuery + "%"}, null, null, null, SEARCH_BY_NAME_LIMIT);
        }
        // Both databases are closed before returning.
        addressSearchDb.closeDatabase();
        markersDatabaseManager.closeDatabase();
        return searchByAddressResults;
    }

    /**
     * Splits on spaces; runs of spaces count as one.
     */
    private ArrayList<String> separateQueryByWords(String query) {
        // Only the ' ' character separates words, so tabs stay inside words; e.g. "  a  b " gives
        // [a, b].
        ArrayList<String> queryWords = new ArrayList<String>();
        String tempQuery = "";
        for (char ch : query.toCharArray()) {
            if (ch == ' ' && !tempQuery.equals("")) {
                queryWords.add(tempQuery);
                tempQuery = "";
            } else if (ch != ' ') {
                tempQuery += ch;
            }
        }
        if (!tempQuery.equals("")) {
            queryWords.add(tempQuery);
        }
        return queryWords;
    }

    private void setAddressAdapter() {
        // No results, or a null list, shows the hint and clears the list.
        loader.setVisibility(View.GONE);
        // addressItems is replaced by each parse, so this shows the latest response handled.
        if (addressItems != null && addressItems.size() > 0) {
            hintView.setVisibility(View.GONE);
            SearchByAddressAdapter adapter = new SearchByAddressAdapter(searchActivity, addressItems, myTextQuery, null, searchActivity.myLocationManager);
            listView.setAdapter(adapter);
        } else {
            listView.setAdapter(null);
            hintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the list only; the hint and spinner are left as they are.
     */
    final void setError() {
        listView.setAdapter(null);
    }

}
