/*
 * Binds geocoded address results to list rows, each showing the address and its straight-line
 * distance from the device location captured when the adapter was built. Tapping a row stores the
 * address as a user point in the compact markers database under a random server id. It then zeroes
 * the saved last map position and zoom, and returns the coordinates, address and that id to the
 * hosting SearchActivity before finishing it. The context must be that SearchActivity, since the
 * tap handler casts it.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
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
import com.beldario.cityguides1055.map_module.search.AddressItem;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class SearchByAddressAdapter extends BaseAdapter {

    Context context;
    ArrayList<AddressItem> addressItems;
    TextView textView;
    TextView coordinates;
    String searchQuery;
    LinearLayout layout;
    String masterType;
    Location location;
    Location myLocation;

    public SearchByAddressAdapter(Context context, ArrayList<AddressItem> addressItems, String searchQuery, String masterType, MyLocationManager myLocationManager) {
        super();
        this.addressItems = addressItems;
        this.context = context;
        this.searchQuery = searchQuery;
        this.masterType = masterType;
        // The location is read only once, so distances do not change while the list is open.
        myLocation = myLocationManager.getLocation();
    }

    @Override
    public int getCount() {
        return addressItems.size();
    }

    /**
     * Rows are not exposed through getItem or getItemId; every position gives null and 0, and
     * getView reads addressItems directly.
     */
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

        // Only a null view is inflated; a recycled row keeps its old views, so the title, distance
        // and listener are all set again below.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.search_by_address_adapter,
                    parent, false);
        }

        final AddressItem item = addressItems.get(position);
        // Distance stays 0 when there is no device fix, and a zero distance leaves the distance
        // text unset.
        float distance = 0.0F;
        location = new Location("location");
        location.setLatitude(item.getLatitude());
        location.setLongitude(item.getLongitude());
        if(myLocation != null) {
            distance = location.distanceTo(myLocation);
            // distanceTo gives metres, so dividing by 1000 turns 2500 m into 2.5 km.
            distance = distance / 1000.0F;
        }
        textView = (TextView) view
                .findViewById(R.id.search_by_address_adapter_title);
        textView.setText(item.getAddress());
        coordinates = (TextView) view
                .findViewById(R.id.search_by_address_adapter_coordinate);
        if(distance != 0.0F) {
            // US and GB locales get miles: 8.0467 km divided by 1.609344 is 5.00, shown with two
            // decimals and the miles string. Every other country shows kilometres.
            if(Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                distance /= 1.609344;
                coordinates.setText(String.format("%.2f", distance) + " " + context.getString(R.string.default_mills));
            } else {
                coordinates.setText(String.format("%.2f", distance) + " " + context.getString(R.string.default_kilometers));
            }
        }

        layout = (LinearLayout) view
                .findViewById(R.id.search_by_address_adapter_layout);
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DbManager dbManager = new CompactMarkersDb(context);
                ContentValues contentValues = new ContentValues();
                // Random.nextInt can return any int, negative ones included. The same value is put
                // into the inserted row and, as text, into the result intent.
                int search_server_id = new Random().nextInt();
                contentValues.put("server_id", search_server_id);
                // The point is named after the typed search query, while the address column keeps
                // the chosen result's address.
                contentValues.put("name", searchQuery);
                contentValues.put("country", "");
                contentValues.put("city", "");
                contentValues.put("address", item.getAddress());
                contentValues.put("icon_url", "");
                contentValues.put("latitude", item.getLatitude());
                contentValues.put("longitude", item.getLongitude());
                contentValues.put("more_info_url", "");
                contentValues.put("favorite", 0);
                contentValues.put("user_point", 1);
                contentValues.put("description", "");
                dbManager.insert(contentValues);
                // The database is closed right after the single insert, before the activity is
                // finished.
                dbManager.closeDatabase();

                MyPreferencesManager preferencesManager = new MyPreferencesManager(context);
                // The saved last latitude, longitude and zoom are set to 0 before the result is
                // returned.
                preferencesManager.saveFloatPreferences("last_latitude", 0);
                preferencesManager.saveFloatPreferences("last_longitude", 0);
                preferencesManager.saveIntPreferences("last_zoom", 0);

                Intent intent = new Intent();
                intent.putExtra("latitude", item.getLatitude());
                intent.putExtra("longitude", item.getLongitude());
                intent.putExtra("name", item.getAddress());
                intent.putExtra("search_server_id", String.valueOf(search_server_id));

                // The cast throws ClassCastException unless the adapter was built with a
                // SearchActivity context.
                SearchActivity activity = (SearchActivity) context;
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();

            }
        });

        return view;
    }

}
