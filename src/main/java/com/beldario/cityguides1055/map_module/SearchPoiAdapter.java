/*
 * Renders name-search results in which each row is either a category or a place, told apart by
 * whether its map has a "map_name" value. Category rows show only the name in large plain text
 * and, when tapped, pass the map id and name to IntentChooser. Place rows look up a type label for
 * their map id and show a bold name, an optional distance and a favourite marker. When tapped,
 * they return the coordinates, name and server id to the hosting SearchActivity, zero the saved
 * last map position and zoom, and finish the activity. The database file name is read once in the
 * constructor, and each lookup opens and closes its own connection.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.database.MainMenuDb;
import com.beldario.cityguides1055.database.MapListDb;
import com.beldario.cityguides1055.helper.IntentChooser;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.Settings;

import java.util.HashMap;
import java.util.Locale;

public class SearchPoiAdapter extends BaseAdapter {

    final String LOG_TAG = "SearchPoiAdapter";
    Context context;
    /**
     * Main database file name from Settings, passed to both label lookups in getView.
     */
    String mainDbFileName = "";
    /**
     * getView looks rows up by a key equal to the position, so the keys must run from 0 to size
     * minus 1.
     */
    SparseArray<HashMap<String, String>> array;
    DbManager mapList;
    DbManager mainMenuDb;
    ShapeDrawable pressedSd;
    ShapeDrawable focusedSd;
    ShapeDrawable normalSd;
    StateListDrawable states;
    ImageView favoriteBookmark;
    TextView typeText;
    TextView title;
    TextView cite;
    EasyTracker easyTracker;

    public SearchPoiAdapter(Context context, SparseArray<HashMap<String, String>> array) {
        super();
        this.context = context;
        this.array = array;
        this.easyTracker = EasyTracker.getInstance(this.context);

        Settings settings = new Settings();
        mainDbFileName = settings.getDbFileName(this.context);
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a null view is inflated; recycled rows keep their old text and visibility until the
        // branches below set them again.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.search_poi_item, null);
        }
        // My implementation of selector
        states = new StateListDrawable();
        pressedSd = new ShapeDrawable(new RectShape());
        pressedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[]{android.R.attr.state_pressed}, pressedSd);
        focusedSd = new ShapeDrawable(new RectShape());
        focusedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[]{android.R.attr.state_focused}, focusedSd);
        normalSd = new ShapeDrawable(new RectShape());
        normalSd.getPaint().setColor(Color.WHITE);
        states.addState(new int[]{}, normalSd);
        view.setBackgroundDrawable(states);

        title = (TextView) view.findViewById(R.id.search_poi_title);
        cite = (TextView) view.findViewById(R.id.search_poi_cite);
        typeText = (TextView) view.findViewById(R.id.search_poi_type);
        favoriteBookmark = (ImageView) view.findViewById(R.id.search_poi_favorite);

        // If no map exists for this key, the row is returned with only its background replaced.
        final HashMap<String, String> map = array.get(position);

        if (map != null) {
            final String mapName = map.get("map_name");
            // Value "map_name" exist only in categories
            if (mapName == null) {
                mapList = new MapListDb(context, mainDbFileName);
                ThemeColorHelper colorHelper = new ThemeColorHelper(context);
                // ensureTable picks the label source. With the map list table, map_name is read by
                // map_id; without it, the main menu title whose button_id equals the same map_id
                // is used.
                if (mapList.ensureTable()) {
                    Log.d(LOG_TAG, "mapId= " + map.get("map_id"));
                    String[] columns = new String[]{
                            "map_name"
                    };
                    SparseArray<HashMap<String, String>> mapNameArray = mapList.query(columns, "map_id=?",
                            new String[]{map.get("map_id")}, null, null, null, null);
                    // Each database is closed right after its query, and the returned array is
                    // read afterwards.
                    mapList.closeDatabase();
                    // When nothing matches, the label is hidden so a recycled row shows no earlier
                    // type.
                    if (mapNameArray != null && mapNameArray.size() > 0) {
                        typeText.setText(mapNameArray.get(0).get("map_name"));
                        // The type label takes the theme's action bar colour.
                        typeText.setTextColor(colorHelper.getActionBarColor());
                        typeText.setVisibility(View.VISIBLE);
                    } else {
                        typeText.setVisibility(View.GONE);
                    }

                } else {
                    mapList.closeDatabase();
                    mainMenuDb = new MainMenuDb(context, mainDbFileName);
                    String[] columns = new String[]{
                            "title"
                    };
                    SparseArray<HashMap<String, String>> mapNameArray = mainMenuDb.query(columns, "button_id=?",
                            new String[]{map.get("map_id")}, null, null, null, null);
                    mainMenuDb.closeDatabase();
                    if (mapNameArray != null && mapNameArray.size() > 0) {
                        typeText.setText(mapNameArray.get(0).get("title"));
                        typeText.setTextColor(colorHelper.getActionBarColor());
                        typeText.setVisibility(View.VISIBLE);
                    } else {
                        typeText.setVisibility(View.GONE);
                    }
                }

                final Object nameObject = map.get("name");
                if (nameObject != null) {
                    title.setText(nameObject.toString());
                    // Place names use 16sp bold and category names below use 20sp regular. Both
                    // are set on every bind because rows are recycled between the two kinds.
                    title.setTextSize(16);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                }

                Object distanceObject = map.get("distance");
                // The distance string is shown as kilometres, and an absent or empty value clears
                // the text. For US and GB, "3.2187" is divided by 1.609344 and shows as 2.00
                // miles.
                if (distanceObject != null && !distanceObject.toString().equals("")) {
                    float distance = Float.parseFloat(distanceObject.toString());
                    cite.setVisibility(View.VISIBLE);
                    if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                        distance /= 1.609344;
                        cite.setText(String.format("%.2f", distance) + " " + context.getString(R.string.default_mills));
                    } else {
                        cite.setText(String.format("%.2f", distance) + " " + context.getString(R.string.default_kilometers));
                    }
                } else {
                    cite.setText("");
                }

                String favoriteFlag = map.get("favorite");

                // Only the value 1 shows the bookmark; null, empty or any other number hides it. A
                // non-numeric string makes Integer.valueOf throw.
                if (favoriteFlag != null && !favoriteFlag.equals("") && Integer.valueOf(favoriteFlag) == 1) {
                    favoriteBookmark.setVisibility(View.VISIBLE);
                } else {
                    favoriteBookmark.setVisibility(View.GONE);
                }
                // Both coordinates must be decimal strings, or Double.valueOf throws before the
                // listener is set.
                final double latitude = Double.valueOf(map.get("latitude")).doubleValue();
                final double longitude = Double.valueOf(map.get("longitude")).doubleValue();

                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Tracks the choice of a place, as distinct from a category below.
                        easyTracker.send(MapBuilder.createEvent("search", "poi search by name", "finish search object", null).build());
                        Intent intent = new Intent();
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                        // nameObject is the row's "name" value captured at bind time.
                        intent.putExtra("name", nameObject.toString());
                        intent.putExtra("search_server_id", map.get("server_id"));
                        SearchActivity activity = (SearchActivity) context;
                        activity.setResult(Activity.RESULT_OK, intent);
                        // The saved last latitude, longitude and zoom are set to 0 after the
                        // result is set and before finishing.
                        MyPreferencesManager preferencesManager = new MyPreferencesManager(context);
                        preferencesManager.saveFloatPreferences("last_latitude", 0);
                        preferencesManager.saveFloatPreferences("last_longitude", 0);
                        preferencesManager.saveIntPreferences("last_zoom", 0);
                        activity.finish();
                    }

                });
            } else {
                // Category rows hide distance, type and bookmark, so no place details carry over
                // on a recycled row.
                title.setText(mapName);
                title.setTextSize(20);
                title.setTypeface(Typeface.DEFAULT);
                cite.setVisibility(View.GONE);
                typeText.setVisibility(View.GONE);
                favoriteBookmark.setVisibility(View.GONE);
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        easyTracker.send(MapBuilder.createEvent("search", "poi search by name", "finish search category", null).build());
                        // Only the constructor is called, with the type "map", the map id and the
                        // name; the instance is not kept.
                        new IntentChooser(context, "map", map.get("map_id"), mapName);
                    }

                });
            }
        }
        return view;
    }

}
