/*
 * Runs one search chain at a time, keyed by searchQuery. Each step does its query in
 * doInBackground, then on the main thread appends to the shared pointItems list and starts the
 * next step. The last step calls savePointsToDb, which replaces the easy_search rows with a copy
 * of the list and then calls searchFinished. searchFinished clears searchQuery, draws the rows or
 * hands a keyboard search to the activity, and restarts the chain for any newer typed query. A
 * tapped row goes to savePointInDb, which records it and tells the activity what to show.
 */
package com.beldario.cityguides1055.map_module.easymap;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.AddressSearchDb;
import com.beldario.cityguides1055.database.AddressSearchVirtualDb;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.database.EasySearchDb;
import com.beldario.cityguides1055.database.EasySearchHistoryDb;
import com.beldario.cityguides1055.database.MapListDb;
import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.database.MarkersVirtualDb;
import com.beldario.cityguides1055.database.VersionDb;
import com.beldario.cityguides1055.map_module.search.AddressItem;
import com.beldario.cityguides1055.map_module.search.PointItem;
import com.beldario.cityguides1055.network.address_search.BingResultParser;
import com.beldario.cityguides1055.network.address_search.YandexResultParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Easy search of the toolbar. A query runs one chain: map names, marker names, coordinates, then
 * an address (online geocoder when connected, else the offline address tables). The found items
 * are saved to easy_search and shown as rows under the toolbar, or, after a keyboard search, on
 * the map and in the list. A tapped row is kept in easy_search_history.
 */
public class EasyMapSearchHelper {
    final String LOG_TAG = "EasyMapActivity";
    /**
     * Passed as the SQL LIMIT of the name and address queries.
     */
    final String SEARCH_BY_NAME_LIMIT = "250";

    EasyMapActivity easyMapActivity;
    EasyTracker easyTracker;
    /**
     * Collects results across the steps of one chain in order: maps, markers, then coordinates or
     * addresses. It is changed only on the main thread.
     */
    ArrayList<PointItem> pointItems = new ArrayList<PointItem>();
    /**
     * Stays 0 when the version table or its sqlite value is missing, which turns off the
     * default-maps fallback.
     */
    int currentVersion;
    public boolean isSearchInProgress;
    public boolean isSearchFailedVisible;
    // a keyboard search ends on the map instead of in the rows
    boolean isKeyboardSearch;
    // query of the running chain; a newer one waits in easyMapActivity.typedQuery
    String searchQuery;

    public EasyMapSearchHelper(EasyMapActivity easyMapActivity, EasyTracker easyTracker) {
        this.easyMapActivity = easyMapActivity;
        this.easyTracker = easyTracker;
        VersionDb versionDb = new VersionDb(easyMapActivity, easyMapActivity.mainDbFileName);
        if (versionDb.ensureTable()) {
            SparseArray<HashMap<String, String>> versions = versionDb.query(new String[]{"sqlite"});
            if (versions != null && versions.size() != 0 && versions.get(0).get("sqlite") != null) {
                // Stored as text; parsed to compare with 7 in startSearchNoQuery.
                currentVersion = Integer.valueOf(versions.get(0).get("sqlite"));
            }
        }
        versionDb.closeDatabase();
    }

    public void sendSearchStartedToAnalytics() {
        easyTracker.send(MapBuilder.createEvent("easy search", "search press", "loads", null).build());
    }

    /**
     * History, or the default maps when there is none.
     */
    public void startSearchNoQuery() {
        // A running query chain owns pointItems, so the history listing is skipped.
        if (searchQuery != null) return;
        isSearchInProgress = true;
        new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            protected SparseArray<HashMap<String, String>> doInBackground(Void... arg0) {
                EasySearchHistoryDb searchDb = new EasySearchHistoryDb(easyMapActivity);
                searchDb.open();
                // Newest history rows come first, because _id grows with each insert.
                SparseArray rows = searchDb.query(searchDb.columns, "_id DESC");
                searchDb.close();
                if(rows.size() == 0) {
                    MapListDb mapListDb = new MapListDb(easyMapActivity, easyMapActivity.mainDbFileName);
                    // The map list is read only from databases of version 7 or newer.
                    if(currentVersion >= 7) {
                        rows = mapListDb.query(new String[]{"map_id", "map_name"}, "type_id=? OR type_id=?", new String[]{"4", "19"});

                        for(int i = 0; i < rows.size(); ++i) {
                            HashMap map = (HashMap)rows.get(i);
                            // map_name is copied to name so that the loop below reads the same key
                            // for both sources.
                            map.put("name", map.get("map_name"));
                            rows.append(i, map);
                        }
                    }
                    mapListDb.closeDatabase();
                }

                return rows;
            }

            protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
                // a query search started meanwhile owns the results
                if (searchQuery != null) return;
                int count;
                pointItems.clear();
                if(result != null && result.size() > 0) {
                    // At most two history or map rows are shown.
                    count = 2;
                    if(result.size() < 2) {
                        count = result.size();
                    }

                    for(int i = 0; i < count; ++i) {
                        PointItem pointItem = new PointItem();
                        HashMap item = result.get(i);
                        Log.d(LOG_TAG, "item= " + item);
                        String name = (String)item.get("name");
                        pointItem.setName(name);
                        String lat = (String)item.get("latitude");
                        if(lat != null) {
                            // A missing or malformed latitude keeps 0.
                            double latitude = 0.0D;

                            try {
                                latitude = Double.parseDouble(lat);
                            } catch (NumberFormatException e) {
                                ;
                            }

                            pointItem.setLatitude(latitude);
                        }

                        String lon = (String)item.get("longitude");
                        if(lon != null) {
                            double longitude = 0.0D;

                            try {
                                longitude = Double.parseDouble((String)item.get("longitude"));
                            } catch (NumberFormatException e) {
                                ;
                            }

                            pointItem.setLongitude(longitude);
                        }

                        if(item.get("server_id") != null) {
                            pointItem.setServerId((String)item.get("server_id"));
                        }

                        if(item.get("map_id") != null) {
                            pointItem.setMapId((String)item.get("map_id"));
                        }

                        if(item.get("address") != null) {
                            pointItem.setAddress((String)item.get("address"));
                        }

                        pointItem.setHistory(true);
                        pointItems.add(pointItem);
                    }
                }

                // searchQuery is null here, so searchFinished will not start a follow-up search.
                savePointsToDb(false);
            }
        }.execute();
    }

    /**
     * First step: maps whose name holds the query (at most two).
     */
    public void startSearch(final String query) {
        // A call during a running chain is dropped; searchFinished picks the newer text up from
        // typedQuery.
        if (searchQuery != null) return;
        isSearchInProgress = true;
        searchQuery = query;
        // Results of the previous chain are discarded before this chain starts appending.
        pointItems.clear();
        new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            protected SparseArray<HashMap<String, String>> doInBackground(Void... arg0) {
                String capitalizedQuery = "";
                if(!query.equals("")) {
                    // For example, "paris" becomes "Paris", and both spellings are tried. An empty
                    // query gives "%%", which matches every map, capped at two.
                    capitalizedQuery = query.substring(0, 1).toUpperCase() + query.substring(1);
                }

                SparseArray mapData = new SparseArray();
                MapListDb mapListDb = new MapListDb(easyMapActivity, easyMapActivity.mainDbFileName);
                if(mapListDb.isTableExists()) {
                    mapData = mapListDb.query(new String[]{"map_name", "map_id"}, "map_name LIKE ? OR map_name LIKE ?", new String[]{"%" + capitalizedQuery + "%", "%" + query + "%"}, null, null, null, "2");
                }

                mapListDb.close();
                return mapData;
            }

            protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
                if(result != null && result.size() > 0) {
                    for(int x = 0; x < result.size(); ++x) {
                        PointItem pointItem = new PointItem();
                        HashMap item = result.get(x);
                        pointItem.setMapId((String)item.get("map_id"));
                        pointItem.setName((String)item.get("map_name"));
                        pointItems.add(pointItem);
                    }
                }

                // The chain continues even when no map matched.
                searchByName(query);
            }
        }.execute();
    }

    public void searchLocalMapsFromKeyboard(String query) {
        isKeyboardSearch = true;
        startSearch(query);
    }

    public void searchByName(final String query) {
        new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            protected SparseArray<HashMap<String, String>> doInBackground(Void... arg0) {
                MarkersVirtualDb markersVirtualDb = new MarkersVirtualDb(easyMapActivity, easyMapActivity.mainDbFileName);
                SparseArray mapData;
                if(markersVirtualDb.hasVirtualTable()) {
                    Locale defLocale = Locale.getDefault();
                    String code = defLocale.getLanguage();
                    // For these six languages the name is matched by word prefixes; any other
                    // language falls back to substring LIKE on the same virtual table.
                    if(!code.equals("en") && !code.equals("de") && !code.equals("es") && !code.equals("fr") && !code.equals("pt") && !code.equals("it")) {
                        mapData = searchByNameWithVirtualTable(query, markersVirtualDb);
                    } else {
                        mapData = searchByNameWithVirtualTableAngloSaks(query, markersVirtualDb);
                    }
                } else {
                    MarkersDb markersDb = new MarkersDb(easyMapActivity, easyMapActivity.mainDbFileName);
                    mapData = searchByNameNoVirtualTable(query, markersDb);
                    markersDb.close();
                }

                markersVirtualDb.close();
                return mapData;
            }

            protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
                if(result != null && result.size() > 0) {
                    for(int x = 0; x < result.size(); ++x) {
                        PointItem pointItem = new PointItem();
                        HashMap item = result.get(x);
                        String name = (String)item.get("name");
                        pointItem.setName(name);
                        double lat = 0.0D;

                        try {
                            lat = Double.parseDouble((String)item.get("latitude"));
                        } catch (NumberFormatException e) {
                            ;
                        }

                        pointItem.setLatitude(lat);
                        double lon = 0.0D;

                        try {
                            lon = Double.parseDouble((String)item.get("longitude"));
                        } catch (NumberFormatException e) {
                            ;
                        }

                        pointItem.setLongitude(lon);
                        String serverId = (String)item.get("server_id");
                        pointItem.setServerId(serverId);
                        pointItems.add(pointItem);
                    }
                }

                // Coordinates or an address are always tried after names, so both kinds of results
                // can be shown together.
                searchByCoordinates(query);
            }
        }.execute();
    }

    /**
     * "50.0103, 10.0152" (latitude first, comma or space) becomes a point; any other query is
     * looked up as an address.
     */
    public void searchByCoordinates(final String query) {
        // Latitude takes one or two digits and longitude up to three, separated by a comma,
        // semicolon or space. "48.8;2.35" matches, and "123.4, 5" does not.
        Matcher matcher = Pattern.compile("\\s*(-?\\d{1,2}(?:\\.\\d+)?)\\s*[,; ]\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*").matcher(query);
        // "95, 10" matches the pattern but fails the range check, so it is looked up as an
        // address.
        if (matcher.matches() && Math.abs(Double.parseDouble(matcher.group(1))) <= 90
                && Math.abs(Double.parseDouble(matcher.group(2))) <= 180) {
            double latitude = Double.parseDouble(matcher.group(1));
            double longitude = Double.parseDouble(matcher.group(2));
            PointItem pointItem = new PointItem();
            pointItem.setName(latitude + ", " + longitude);
            pointItem.setLatitude(latitude);
            pointItem.setLongitude(longitude);
            pointItems.add(pointItem);
            // A coordinate query ends the chain here, without an address lookup.
            savePointsToDb(false);
        } else if (((ConnectivityManager) easyMapActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) {
            // the reply comes back through parseAddressJson
            easyMapActivity.searchByAddress(query);
        } else {
            new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
                protected SparseArray<HashMap<String, String>> doInBackground(Void... arg0) {
                    AddressSearchVirtualDb vDb = new AddressSearchVirtualDb(easyMapActivity, easyMapActivity.mainDbFileName);
                    SparseArray mapData;
                    if(vDb.hasVirtualTable()) {
                        mapData = searchByAddressOfflineVirtualTableExisting(query, vDb);
                    } else {
                        mapData = searchAddressOfflineWithoutVirtualTable(query);
                    }

                    vDb.close();
                    return mapData;
                }

                protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
                    if(result != null && result.size() > 0) {
                        for(int x = 0; x < result.size(); ++x) {
                            PointItem pointItem = new PointItem();
                            HashMap item = result.get(x);
                            // The address queries select no name column, so these rows are named
                            // by msa_address.
                            if(item.get("name") != null && !((String)item.get("name")).equals("")) {
                                pointItem.setName((String)item.get("name"));
                            } else {
                                pointItem.setName((String)item.get("msa_address"));
                            }

                            double latitude = 0.0D;

                            try {
                                latitude = Double.parseDouble((String)item.get("latitude"));
                            } catch (NumberFormatException e) {
                                ;
                            }

                            pointItem.setLatitude(latitude);
                            double longitude = 0.0D;

                            try {
                                longitude = Double.parseDouble((String)item.get("longitude"));
                            } catch (NumberFormatException e) {
                                ;
                            }

                            pointItem.setLongitude(longitude);
                            pointItem.setServerId((String)item.get("server_id"));
                            pointItem.setAddress((String)item.get("msa_address"));
                            pointItems.add(pointItem);
                        }
                    }

                    // This runs even with no rows, so the chain always reaches searchFinished.
                    savePointsToDb(false);
                }
            }.execute();
        }
    }

    /**
     * Geocoder reply (null when the request failed): 1 is Bing, any other type Yandex.
     */
    public void parseAddressJson(final String result, final int geoCoderType) {
        new AsyncTask<Void, Void, ArrayList<PointItem>>() {
            protected ArrayList<PointItem> doInBackground(Void... arg0) {
                Object foundItems = null;
                if(result != null) {
                    Object addressList = null;
                    if(geoCoderType == 1) {
                        addressList = (new BingResultParser()).parse(result);
                    } else {
                        addressList = (new YandexResultParser()).parse(result);
                    }

                    if(addressList != null && ((ArrayList)addressList).size() > 0) {
                        foundItems = new ArrayList();

                        PointItem item;
                        for(Iterator i = ((ArrayList)addressList).iterator(); i.hasNext(); ((ArrayList)foundItems).add(item)) {
                            AddressItem address = (AddressItem)i.next();
                            item = new PointItem();
                            Double lat = address.getLatitude();
                            // A zero coordinate from the parser is left unset.
                            if(lat.doubleValue() != 0.0D) {
                                item.setLatitude(lat.doubleValue());
                            }

                            Double lon = address.getLongitude();
                            if(lon.doubleValue() != 0.0D) {
                                item.setLongitude(lon.doubleValue());
                            }

                            if(address.getAddress() != null) {
                                item.setAddress(address.getAddress());
                                item.setName(address.getAddress());
                            }
                        }

                        // Reverses the parser's order before the items are appended after the
                        // names.
                        Collections.reverse((List)foundItems);
                    } else {
                        Log.d(LOG_TAG, "Parser is null");
                    }
                }

                return (ArrayList<PointItem>) foundItems;
            }

            protected void onPostExecute(ArrayList<PointItem> result) {
                if(result != null) {
                    PointItem pointItem;
                    for(Iterator iterator = result.iterator(); iterator.hasNext(); pointItems.add(pointItem)) {
                        pointItem = (PointItem)iterator.next();
                    }
                }

                // Called even when the reply was null or empty, so a failed request still ends the
                // chain.
                savePointsToDb(false);
            }
        }.execute();
    }

    /**
     * Replaces the rows of easy_search with pointItems.
     */
    public void savePointsToDb(final boolean isSearchPressFromKeyboard) {
        // Snapshot taken on the main thread; the background insert never reads pointItems while a
        // new chain clears it.
        final ArrayList<PointItem> items = new ArrayList<PointItem>(pointItems);
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... arg0) {
                EasySearchDb easySearchDb = new EasySearchDb(easyMapActivity);
                easySearchDb.open();

                try {
                    easySearchDb.beginTransaction();
                    // The table is emptied first, so it holds only this search's results.
                    easySearchDb.deleteAll();
                    Iterator iterator = items.iterator();

                    while(true) {
                        while(iterator.hasNext()) {
                            PointItem item = (PointItem)iterator.next();
                            ContentValues values = new ContentValues();
                            if(item.getName() != null) {
                                values.put("name", item.getName());
                            } else {
                                values.put("name", "");
                            }

                            if(item.getAddress() != null) {
                                values.put("address", item.getAddress());
                            } else {
                                values.put("address", "");
                            }

                            if(item.getServerId() != null) {
                                Log.d(LOG_TAG, "");
                                values.put("server_id", item.getServerId());
                            } else {
                                values.put("server_id", "");
                            }

                            if(item.getLatitude() != 0.0D) {
                                values.put("latitude", Double.valueOf(item.getLatitude()));
                            } else {
                                // A zero or unset coordinate is stored as the integer 0.
                                values.put("latitude", Integer.valueOf(0));
                            }

                            if(item.getLongitude() != 0.0D) {
                                values.put("longitude", Double.valueOf(item.getLongitude()));
                            } else {
                                values.put("longitude", Integer.valueOf(0));
                            }

                            if(item.getMapId() != null) {
                                values.put("map_id", item.getMapId());
                            } else {
                                values.put("map_id", "");
                            }

                            values.put("is_history", Boolean.valueOf(item.getHistory()));
                            easySearchDb.insert(values);
                            values.clear();
                        }

                        // Marked successful only after every insert. If an insert throws,
                        // endTransaction rolls back and the previous rows stay.
                        easySearchDb.setTransactionSuccessful();
                        break;
                    }
                } finally {
                    if(easySearchDb.inTransaction()) {
                        easySearchDb.endTransaction();
                    }

                }

                easySearchDb.close();
                return null;
            }

            protected void onPostExecute(Void arg) {
                // Only the keyboard path skips the row display.
                if(isSearchPressFromKeyboard) {
                    easyMapActivity.searchPressFromKeyboard();
                } else {
                    searchFinished();
                }

            }
        }.execute();
    }

    /**
     * Shows the rows of easy_search; a keyboard search shows them on the map instead. A query typed
     * while this search ran is searched next.
     */
    public void searchFinished() {
        // Cleared first so that the startSearch at the end is not dropped by its own guard.
        isSearchInProgress = false;
        String finishedQuery = searchQuery;
        searchQuery = null;
        EasySearchDb easySearchDb = new EasySearchDb(easyMapActivity);
        SparseArray<HashMap<String, String>> results = easySearchDb.query(easySearchDb.columns);
        easySearchDb.closeDatabase();
        // The empty-result toast shows only when the caller asked for it, and the flag is reset
        // after every search.
        if (results.size() == 0 && isSearchFailedVisible) {
            Toast.makeText(easyMapActivity, easyMapActivity.getString(R.string.default_empty_search), Toast.LENGTH_LONG).show();
        }
        isSearchFailedVisible = false;
        // A keyboard search shows its results on the map, so no rows are built.
        if (isKeyboardSearch) {
            isKeyboardSearch = false;
            easyMapActivity.searchPressFromKeyboard();
            return;
        }
        // Old rows are removed so that the list shows only the latest easy_search content.
        easyMapActivity.searchResultsContainer.removeAllViews();
        for (int i = 0; i < results.size(); i++) {
            final HashMap<String, String> item = results.get(i);
            View row = easyMapActivity.getLayoutInflater().inflate(R.layout.easy_map_search_item,
                    easyMapActivity.searchResultsContainer, false);
            ((TextView) row.findViewById(R.id.easy_map_search_item_name)).setText(item.get("name"));
            ((TextView) row.findViewById(R.id.easy_map_search_item_address)).setText(item.get("address"));
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    savePointInDb(item.get("server_id"), item.get("name"), item.get("address"), item.get("latitude"), item.get("longitude"), item.get("map_id"));
                }
            });
            easyMapActivity.searchResultsContainer.addView(row);
        }
        String typedQuery = easyMapActivity.typedQuery;
        // For example, if "par" finished while "pari" was typed, "pari" is searched next, provided
        // it meets the live-search minimum length. An unchanged query does not search again.
        if (finishedQuery != null && typedQuery != null && !typedQuery.equals(finishedQuery)
                && typedQuery.length() >= easyMapActivity.LIVE_SEARCH_CHAR_LIMIT) {
            startSearch(typedQuery);
        }
    }

    /**
     * A tapped row: kept in the history and opened, a map with all its markers, a marker by its id,
     * and an address or a coordinate pair as a new user point.
     */
    public void savePointInDb(String serverId, String name, String address, String latitude, String longitude, String mapId) {
        // A row with neither a map nor a marker is stored as a new user point, and the returned id
        // becomes its server id.
        if ((mapId == null || mapId.equals("")) && (serverId == null || serverId.equals(""))) {
            serverId = easyMapActivity.savePointInUserDb(null, name, address, latitude, longitude);
        }
        EasySearchHistoryDb historyDb = new EasySearchHistoryDb(easyMapActivity);
        ContentValues values = new ContentValues();
        values.put("name", name != null ? name : "");
        values.put("address", address != null ? address : "");
        values.put("server_id", serverId != null ? serverId : "");
        values.put("latitude", latitude != null ? latitude : "");
        values.put("longitude", longitude != null ? longitude : "");
        values.put("map_id", mapId != null ? mapId : "");
        // the same result is kept once, as the newest
        historyDb.delete("name=? AND server_id=? AND map_id=?", new String[]{values.getAsString("name"),
                values.getAsString("server_id"), values.getAsString("map_id")});
        historyDb.insert(values);
        historyDb.closeDatabase();
        easyMapActivity.closeSearchView();
        easyMapActivity.clearParameters();
        // A map id takes priority over a server id.
        if (mapId != null && !mapId.equals("")) {
            easyMapActivity.setMapId(mapId);
        } else {
            easyMapActivity.setServerId(serverId);
        }
        easyMapActivity.refreshAllPossibleFragments();
    }

    /**
     * Names holding the query; for languages whose words the full-text tokenizer can't split.
     */
    final SparseArray<HashMap<String, String>> searchByNameWithVirtualTable(String query, MarkersVirtualDb markersVirtualDb) {
        // Uses the same two LIKE patterns on the virtual table as on the plain markers table.
        return searchByNameNoVirtualTable(query, markersVirtualDb);
    }

    /**
     * Every word of the query as a prefix term: "old light" gives "old* light*".
     */
    final SparseArray<HashMap<String, String>> searchByNameWithVirtualTableAngloSaks(String query, MarkersVirtualDb markersVirtualDb) {
        return markersVirtualDb.query(new String[]{"name", "latitude", "longitude", "server_id"},
                "name MATCH ?", new String[]{prefixTerms(query)}, null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * Substring match with the query as typed and with its first letter uppercased.
     */
    final SparseArray<HashMap<String, String>> searchByNameNoVirtualTable(String query, DbManager markersDb) {
        return markersDb.query(new String[]{"name", "latitude", "longitude", "server_id"},
                "name LIKE ? OR name LIKE ?", new String[]{"%" + query + "%", "%" + firstUpper(query) + "%"},
                null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    final SparseArray<HashMap<String, String>> searchByAddressOfflineVirtualTableExisting(String query, AddressSearchVirtualDb addressSearchDb) {
        return addressSearchDb.query(new String[]{"latitude", "longitude", "msa_address"},
                "msa_search MATCH ?", new String[]{prefixTerms(query)}, null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    final SparseArray<HashMap<String, String>> searchAddressOfflineWithoutVirtualTable(String query) {
        // Stays null when there is no address table; the caller's onPostExecute treats null as no
        // results.
        SparseArray<HashMap<String, String>> results = null;
        AddressSearchDb addressSearchDb = new AddressSearchDb(easyMapActivity, easyMapActivity.mainDbFileName);
        if (addressSearchDb.hasTable()) {
            results = addressSearchDb.query(new String[]{"latitude", "longitude", "msa_address"},
                    "msa_address LIKE ? OR msa_address LIKE ?", new String[]{"%" + query + "%", "%" + firstUpper(query) + "%"},
                    null, null, null, SEARCH_BY_NAME_LIMIT);
        }
        addressSearchDb.closeDatabase();
        return results;
    }

    private String prefixTerms(String query) {
        String terms = "";
        // Splits on every run of characters that are not letters or digits. For example, "St.
        // Mary's" gives "St* Mary* s*", and an empty query gives "".
        for (String word : query.split("[^\\p{L}\\p{N}]+")) {
            if (!word.equals("")) terms += (terms.equals("") ? "" : " ") + word + "*";
        }
        return terms;
    }

    private String firstUpper(String query) {
        // An empty query is returned unchanged, because substring(0, 1) would fail on it.
        return query.equals("") ? query : query.substring(0, 1).toUpperCase() + query.substring(1);
    }
}
