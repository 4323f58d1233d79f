/*
 * Provides the coordinate-entry screen of SearchActivity: four text fields hold the whole and
 * fractional parts of latitude and longitude, and a themed button validates them. A valid point is
 * stored as a user point in the compact markers database under a random server id, named by its
 * coordinates. The saved last map position and zoom are then zeroed, and the coordinates and id
 * are returned to the activity, which finishes. onAttach must run first, since searchActivity is
 * used for analytics, theming, storage and the result. Analytics events are sent when the view is
 * created and on each search press.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.helper.MyPreferencesManager;

import java.util.Random;

public class SearchCoordinatesFragment extends Fragment {
    final String LOG_TAG = "SearchCoordinates";
    View fragmentView;
    SearchActivity searchActivity;
    EasyTracker easyTracker;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach");
        // The host must be a SearchActivity or the cast throws ClassCastException.
        searchActivity = (SearchActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        // A view kept from an earlier call is removed from its old parent before a new one is
        // inflated.
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null)
                parent.removeView(fragmentView);
        }
        try {
            // An InflateException is swallowed, so fragmentView keeps its earlier value, or null
            // on the first call. The null check below then skips the wiring and the same value is
            // returned.
            fragmentView = inflater.inflate(R.layout.search_coordinates, container, false);
        } catch (InflateException e) {
        }

        // The tracker is taken from searchActivity, so this depends on onAttach having set it.
        easyTracker = EasyTracker.getInstance(searchActivity);
        easyTracker.send(MapBuilder.createEvent("search", "coordinates search", "loads", null).build());

        if(fragmentView != null){
            final EditText latitudeWholeText = (EditText) fragmentView.findViewById(R.id.search_coordinates_latitude_start1);
            final EditText latitudeFractionText = (EditText) fragmentView.findViewById(R.id.search_coordinates_latitude_end1);
            final EditText longitudeWholeText = (EditText) fragmentView.findViewById(R.id.search_coordinates_longitude_start1);
            final EditText longitudeFractionText = (EditText) fragmentView.findViewById(R.id.search_coordinates_longitude_end1);
            Button button = (Button) fragmentView.findViewById(R.id.search_coordinates_search);
            ThemeColorHelper colorHelper = new ThemeColorHelper(searchActivity);
            int actionBarColor = colorHelper.getActionBarColor();
            // The button takes the theme's action bar colour.
            button.setBackgroundColor(actionBarColor);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    easyTracker.send(MapBuilder.createEvent("search", "coordinates search", "search press", null).build());
                    // The two fields are joined with a dot. For example, "48" and "8584" give
                    // 48.8584, and "48" with an empty fraction gives 48. A coordinate with both fields
                    // empty, or a point off the globe, is refused.
                    Double latitude, longitude;
                    try {
                        latitude = Double.valueOf(latitudeWholeText.getText().toString() + "." + latitudeFractionText.getText().toString());
                        longitude = Double.valueOf(longitudeWholeText.getText().toString() + "." + longitudeFractionText.getText().toString());
                    } catch (NumberFormatException e) {
                        // A parse failure sets both values to NaN so the range check below rejects
                        // them.
                        latitude = longitude = Double.NaN;
                    }
                    // The negated <= test also catches NaN, for which every comparison is false. A
                    // latitude of 91 or a longitude of -180.5 is refused, while exactly 90 and 180
                    // pass.
                    if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180)) {
                        Toast.makeText(searchActivity, getString(R.string.search_coordinates_wrong), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    DbManager dbManager = new CompactMarkersDb(searchActivity);
                    ContentValues contentValues = new ContentValues();
                    // Any int, negative included; the same value goes into the row and, as text,
                    // into the result.
                    int search_server_id = new Random().nextInt();
                    contentValues.put("server_id", search_server_id);
                    // The name joins both values with a comma, for example "48.8584, 2.2945".
                    contentValues.put("name", latitude.doubleValue() + ", " + longitude.doubleValue());
                    contentValues.put("country", "");
                    contentValues.put("city", "");
                    contentValues.put("address", "");
                    contentValues.put("icon_url", "");
                    contentValues.put("latitude", latitude.doubleValue());
                    contentValues.put("longitude", longitude.doubleValue());
                    contentValues.put("more_info_url", "");
                    contentValues.put("favorite", 0);
                    contentValues.put("user_point", 1);
                    contentValues.put("description", "");
                    dbManager.insert(contentValues);
                    // The database is closed right after the single insert.
                    dbManager.closeDatabase();

                    MyPreferencesManager preferencesManager = new MyPreferencesManager(searchActivity);
                    // The saved last latitude, longitude and zoom are set to 0 before the result
                    // is returned.
                    preferencesManager.saveFloatPreferences("last_latitude", 0);
                    preferencesManager.saveFloatPreferences("last_longitude", 0);
                    preferencesManager.saveIntPreferences("last_zoom", 0);

                    Intent intent = new Intent();
                    intent.putExtra("latitude", latitude.doubleValue());
                    intent.putExtra("longitude", longitude.doubleValue());
                    // The id travels as text, as in the adapters that return search results.
                    intent.putExtra("search_server_id", String.valueOf(search_server_id));
                    searchActivity.setResult(Activity.RESULT_OK, intent);
                    searchActivity.finish();
                }
            });
        }
        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard each time the fragment pauses.
        searchActivity.hideSoftKeyboard();
    }
}
