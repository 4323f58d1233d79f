/*
 * Turns a SparseArray of string maps into list rows showing a name and, when a device location is
 * known, the distance to it. Each row reads its name and coordinates from whichever key set it
 * has. Tapping a row returns the point to SearchActivity as its result and finishes it. A row
 * without server_id is first inserted into CompactMarkersDb under a random id, and that id is what
 * gets returned.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * List adapter for the offline address search. Rows are address rows (msla_name, msla_latitude,
 * msla_longitude, or msa_address, latitude, longitude) or marker rows (name, latitude, longitude,
 * server_id, ...). A tap on an address stores it as a user point, like SearchByAddressAdapter; a
 * marker is returned with its own server_id.
 */
public class SearchByAddressOfflineAdapter extends BaseAdapter {

    Context context;
    SparseArray<HashMap<String, String>> data;
    /**
     * Read once in the constructor, so every row measures distance from the same fix, and later
     * fixes are not reflected.
     */
    Location myLocation;

    public SearchByAddressOfflineAdapter(Context context, SparseArray<HashMap<String, String>> data, int dbVersion, MyLocationManager myLocationManager) {
        this.context = context;
        this.data = data;
        myLocation = myLocationManager.getLocation();
    }

    @Override
    public int getCount() {
        // Rows are looked up with data.get(position), so keys are expected to run from 0 to size
        // minus 1; a missing key yields null and getView fails on it.
        return data.size();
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
        // Recycled rows are reused; the distance text is cleared further down so that a row from
        // an earlier position never keeps its old distance.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.search_by_address_adapter, parent, false);
        }

        final HashMap<String, String> map = data.get(position);
        // Key precedence is msla_name, then msa_address, then name; the coordinates follow the
        // same pattern with the msla_ keys first.
        final String name = map.containsKey("msla_name") ? map.get("msla_name")
                : map.containsKey("msa_address") ? map.get("msa_address") : map.get("name");
        // Both coordinate values must be present as numeric strings, otherwise Double.valueOf
        // throws.
        final double latitude = Double.valueOf(map.containsKey("msla_latitude") ? map.get("msla_latitude") : map.get("latitude"));
        final double longitude = Double.valueOf(map.containsKey("msla_longitude") ? map.get("msla_longitude") : map.get("longitude"));

        TextView textView = (TextView) view.findViewById(R.id.search_by_address_adapter_title);
        textView.setText(name);
        TextView coordinateTextView = (TextView) view.findViewById(R.id.search_by_address_adapter_coordinate);
        coordinateTextView.setText("");
        if (myLocation != null) {
            Location location = new Location("location");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            // distanceTo returns metres, so dividing by 1000 gives kilometres.
            float distance = location.distanceTo(myLocation) / 1000.0F;
            // Country codes US and GB switch the display to miles. Example: 3.218688 km / 1.609344
            // = 2.00 miles. String.format uses the default locale, so the decimal separator
            // follows it.
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                coordinateTextView.setText(String.format("%.2f", distance / 1.609344) + " " + context.getString(R.string.default_mills));
            } else {
                coordinateTextView.setText(String.format("%.2f", distance) + " " + context.getString(R.string.default_kilometers));
            }
        }

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.search_by_address_adapter_layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A server_id means the row already is a marker; without one it is an address row
                // that must first be saved as a user point.
                String searchServerId = map.get("server_id");
                if (searchServerId == null) {
                    // Any int may come back, negative included; the same value is stored and then
                    // returned as search_server_id.
                    int serverId = new Random().nextInt();
                    searchServerId = String.valueOf(serverId);
                    DbManager dbManager = new CompactMarkersDb(context);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("server_id", serverId);
                    contentValues.put("name", name);
                    contentValues.put("country", "");
                    contentValues.put("city", "");
                    contentValues.put("address", name);
                    contentValues.put("icon_url", "");
                    contentValues.put("latitude", latitude);
                    contentValues.put("longitude", longitude);
                    contentValues.put("more_info_url", "");
                    contentValues.put("favorite", 0);
                    contentValues.put("user_point", 1);
                    contentValues.put("description", "");
                    // The insert runs on the UI thread, and the database is closed straight after
                    // the single insert.
                    dbManager.insert(contentValues);
                    dbManager.closeDatabase();
                }

                MyPreferencesManager preferencesManager = new MyPreferencesManager(context);
                // Resets the stored last latitude, longitude and zoom to 0 before leaving.
                preferencesManager.saveFloatPreferences("last_latitude", 0);
                preferencesManager.saveFloatPreferences("last_longitude", 0);
                preferencesManager.saveIntPreferences("last_zoom", 0);

                Intent intent = new Intent();
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                intent.putExtra("name", name);
                intent.putExtra("search_server_id", searchServerId);
                // The cast requires the adapter's context to be a SearchActivity; any other
                // context throws ClassCastException when a row is tapped.
                SearchActivity activity = (SearchActivity) context;
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
        return view;
    }
}
