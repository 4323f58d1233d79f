/*
 * Provides the point-of-interest search screen inside SearchActivity: a text field whose every
 * change runs startSearch, and one list that shows either map categories or search results. With
 * empty text outside routing mode, setCategories fills the list from the map list table, or from
 * the older main-menu rows when that table is not available. With text, a background task matches
 * marker names and category names in the activity's main database and orders the markers through
 * MapHelper by the current location. Categories come first in the results. The fragment reads
 * masterType, mainDbFileName and myLocationManager from the attached SearchActivity, so onAttach
 * must run before any view or search work.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.MainMenuDb;
import com.beldario.cityguides1055.database.MapListDb;
import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.theme.ThemeColorHelper;

import java.util.HashMap;

public class SearchPoiFragment extends Fragment{
    final String LOG_TAG = "SearchPoiFragment";
    View fragmentView;
    SearchActivity searchActivity;
    EditText editText;
    ListView listView;
    TextView hintView;
    ProgressBar loader;
    LinearLayout toolbar;
    EasyTracker easyTracker;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach");
        // Any host that is not a SearchActivity fails here with a ClassCastException.
        searchActivity = (SearchActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        easyTracker = EasyTracker.getInstance(searchActivity);
        easyTracker.send(MapBuilder.createEvent("search", "poi search", "loads", null).build());
        // A view kept from an earlier onCreateView is detached from its old parent before a new
        // one is inflated.
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null)
                parent.removeView(fragmentView);
        }
        try {
            // If inflation throws, the exception is swallowed and fragmentView keeps the earlier
            // view, or stays null on the first call; in that case no widgets are bound and null is
            // returned.
            fragmentView = inflater.inflate(R.layout.search_poi, container, false);
        } catch (InflateException e) {
        }

        if (fragmentView != null) {
            editText = (EditText)fragmentView.findViewById(R.id.search_poi_edit_text);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the Done action is consumed, to hide the keyboard; other actions return
                    // false so their default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) searchActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchActivity.getCurrentFocus().getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Typing "p", "pa", "par", "park" sends two events: "start search" at one
                    // character and "park" at four. Deleting back to one character sends "start
                    // search" again.
                    if(s.length() == 4){
                        easyTracker.send(MapBuilder.createEvent("search", "poi search by name", s.toString(), null).build());
                    }
                    if(s.length() == 1){
                        easyTracker.send(MapBuilder.createEvent("search", "poi search by name", "start search", null).build());
                    }

                    // Each keystroke starts a separate search; only the one for the text still in
                    // the field shows its results.
                    startSearch(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            listView = (ListView)fragmentView.findViewById(R.id.search_poi_listview);
            hintView = (TextView)fragmentView.findViewById(R.id.search_poi_hint);
            loader = (ProgressBar)fragmentView.findViewById(R.id.search_poi_loader);
            toolbar = (LinearLayout)fragmentView.findViewById(R.id.search_poi_toolbar);
            ThemeColorHelper themeColorHelper = new ThemeColorHelper(searchActivity);
            toolbar.setBackgroundColor(themeColorHelper.getColor());
            // In routing mode the list opens with a search on empty text, not with the category
            // list.
            if(searchActivity.masterType != null && searchActivity.masterType.equals("routing")) {
                startSearch("");
            }else{
                setCategories();
            }
        }
        return fragmentView;
    }

    /**
     * Each database is closed right after its query and before the adapter is set; the adapter
     * keeps only the returned SparseArray. Both sources are sorted by name in ascending order.
     */
    private void setCategories(){
        MapListDb mapListDb = new MapListDb(searchActivity, searchActivity.mainDbFileName);
        if (mapListDb.ensureTable()){
            SparseArray<HashMap<String, String>> mapArray = mapListDb.query(new String[]{"map_id", "map_name"}, "map_name ASC");
            SearchPoiCategoriesAdapter searchPoiCategoriesAdapter = new SearchPoiCategoriesAdapter(searchActivity, mapArray, false);
            mapListDb.closeDatabase();
            listView.setAdapter(searchPoiCategoriesAdapter);
        }else{
            mapListDb.closeDatabase();
            MainMenuDb mainMenuDb = new MainMenuDb(searchActivity, searchActivity.mainDbFileName);
            SparseArray<HashMap<String, String>> catalogArray = mainMenuDb.query(new String[]{"title", "button_id"}, "type=?", new String[]{"map"}, "title ASC");
            SearchPoiCategoriesAdapterOld searchPoiCategoriesAdapterOld = new SearchPoiCategoriesAdapterOld(searchActivity, catalogArray);
            mainMenuDb.closeDatabase();
            listView.setAdapter(searchPoiCategoriesAdapterOld);
        }
    }

    final void startSearch(final String textQuery){
        // Empty text shows categories without a background search when masterType is null or
        // anything other than "routing"; in routing mode even empty text goes through the search.
        if(textQuery.equals("") &&
            (searchActivity.masterType == null ||
            (searchActivity.masterType != null && !searchActivity.masterType.equals("routing"))))
        {
            loader.setVisibility(View.GONE);
            setCategories();
        }else {
            AsyncTask <Void, Void, SparseArray<HashMap<String, String>>> searchPoiAsyncTask = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {

                @Override
                protected SparseArray<HashMap<String, String>> doInBackground(Void... voids) {
                    Log.d(LOG_TAG, "Start search");
                    String newQuery = "";
                    String firstSymbol = "";
                    String endPart = "";
                    // Matching uses a lower-case copy and a copy with a capital first letter, so
                    // "Park" gives the patterns "%park%" and "%Park%". Empty text leaves newQuery
                    // empty, and both patterns become "%%".
                    String query = textQuery.toLowerCase();

                    // Also match names that start with an upper-case letter
                    if (!query.equals("")) {
                        firstSymbol = query.substring(0, 1);
                        endPart = query.substring(1);
                        newQuery = firstSymbol.toUpperCase() + endPart;
                        Log.d(LOG_TAG, "newQuery= " + newQuery);
                    }

                    Log.d(LOG_TAG, "Start search markers");
                    MarkersDb markersDb = new MarkersDb(searchActivity, searchActivity.mainDbFileName);
                    // Returns at most 250 markers with position, icon, links, favourite flag and
                    // map id.
                    SparseArray<HashMap<String, String>> markersResults = markersDb.query(new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id"}, "name LIKE ? OR name LIKE ?", new String[]{"%" + query + "%", "%" + newQuery + "%"}, null, null, null, "250");
                    markersDb.closeDatabase();

                    MyPreferencesManager myPreferencesManager = new MyPreferencesManager(searchActivity);
                    MapHelper mapHelper = new MapHelper(myPreferencesManager);
                    // Turns the raw rows into MarkersSorted entries, each holding its row and a
                    // distance, ordered from the current location.
                    MarkersSorted[] mArray = mapHelper.sortData(searchActivity.myLocationManager.getLocation(), markersResults);

                    Log.d(LOG_TAG, "Start search categories");
                    SparseArray<HashMap<String, String>> categories = new SparseArray<HashMap<String, String>>();
                    MapListDb mapListDb = new MapListDb(searchActivity, searchActivity.mainDbFileName);
                    // The condition groups as (table present and masterType null) or (masterType
                    // set and not "routing"), so no categories are searched in routing mode; at
                    // most 2 categories are returned.
                    if(mapListDb.ensureTable() && searchActivity.masterType == null ||
                            searchActivity.masterType != null && !searchActivity.masterType.equals("routing")){
                        categories = mapListDb.query(new String[]{"map_name", "map_id"}, "map_name LIKE ? OR map_name LIKE ?", new String[]{"%" + query + "%", "%" + newQuery + "%"}, null, null, null, "2");
                    }
                    mapListDb.closeDatabase();

                    // Matching categories come first, followed by the markers sorted by distance
                    int catSize = categories.size();
                    // Markers are appended to the same SparseArray after the categories. For
                    // example, with 2 categories at keys 0 and 1, three markers go to keys 2, 3
                    // and 4, each with a "distance" entry added. Increasing keys keep append cheap
                    // and the keys contiguous for the adapter.
                    SparseArray<HashMap<String, String>> categoriesAndHighlights = categories;
                    for(int i = 0 ; i < mArray.length; i++){
                        HashMap<String, String> item = mArray[i].item;
                        item.put("distance", "" + mArray[i].distance);
                        categoriesAndHighlights.append(catSize + i, item);
                    }

                    return categoriesAndHighlights;
                }

                @Override
                protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
                    // A search for an older text that finishes after the newer one is dropped.
                    if(!textQuery.equals(editText.getText().toString())){
                        return;
                    }
                    // Only the result for the current text hides the loader and replaces the list.
                    loader.setVisibility(View.GONE);
                    Log.d(LOG_TAG, "result.size()= " + result.size());
                    if(result.size() > 0){
                        SearchPoiAdapter searchPoiAdapter = new SearchPoiAdapter(searchActivity, result);
                        listView.setAdapter(searchPoiAdapter);
                    }else{
                        // No matches clear the list rather than leaving the rows of an earlier
                        // search.
                        listView.setAdapter(null);
                    }
                }

                @Override
                protected void onPreExecute() {
                    Log.d(LOG_TAG, "Loader is VISIBLE 1");
                    loader.setVisibility(View.VISIBLE);
                    Log.d(LOG_TAG, "Loader is VISIBLE 2");
                }
            };
            // From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor
            // lets the search for each keystroke run in parallel; older versions already run
            // execute() on a pool.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                searchPoiAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
            }else{
                searchPoiAsyncTask.execute();
            }

            // Reached with empty text only in routing mode: categories appear at once, and
            // onPostExecute replaces them if the field is still empty when the search ends.
            if(textQuery.equals("")){
                setCategories();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null until onAttach has run, so the check avoids hiding the keyboard on an unattached
        // fragment.
        if(searchActivity != null) {
            searchActivity.hideSoftKeyboard();
        }
    }
}
