/*
 * Binds previously saved search places, held as string maps, to the same row layout used for
 * address results. Each row gets a pressed and focused highlight and a distance from the device
 * location read once in the constructor. Each map must hold parseable "latitude" and "longitude"
 * strings, plus "name" and "server_id" for display and the result. Tapping a row returns these
 * values to the hosting SearchActivity, zeroes the saved last map position and zoom, and finishes
 * the activity. Unlike the address adapter, it writes nothing to the database.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Locale;

public class SearchByAddressHistoryAdapter extends BaseAdapter {
	
	Context context;
	/**
	 * getView looks each row up by a key equal to its position, so the keys must run from 0 to
	 * size minus 1.
	 */
	SparseArray<HashMap<String, String>> data;
	ShapeDrawable pressedSd;
    ShapeDrawable focusedSd;
    ShapeDrawable normalSd;
    StateListDrawable states;
    LinearLayout layout;

    TextView textView;
    TextView coordinateTextView;
    Location myLocation;
    Location location;
    /**
     * Shared by all rows; each bind overwrites it only when a device location exists.
     */
    float distance;

	public SearchByAddressHistoryAdapter(Context context, SparseArray<HashMap<String, String>> oData, MyLocationManager myLocationManager) {
		data = oData;
		this.context = context;
        myLocation = myLocationManager.getLocation();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	/**
	 * Every position gives null and id 0; getView reads data directly.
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
		
        LayoutInflater layoutInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Only a null view is inflated; recycled rows get a fresh background, text and listener
        // below.
        if (view == null) {
			view = layoutInflater.inflate(
					R.layout.search_by_address_adapter, parent, false);
		}

        // A new selector is built on every bind. Pressed and focused rows show Lavender, and the
        // empty state set is added last so it matches everything else with white.
        states = new StateListDrawable();
        pressedSd = new ShapeDrawable(new RectShape());
        pressedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[] { android.R.attr.state_pressed }, pressedSd);
        focusedSd = new ShapeDrawable(new RectShape());
        focusedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[] { android.R.attr.state_focused }, focusedSd);
        normalSd = new ShapeDrawable(new RectShape());                    
        normalSd.getPaint().setColor(Color.WHITE);
        states.addState(new int[] {}, normalSd);         
        view.setBackgroundDrawable(states);

		final HashMap<String, String> map = data.get(position);
        // Double.valueOf throws for a null or non-numeric string, so each entry needs both
        // coordinates as decimal text such as "48.8584".
        final double latitude = Double.valueOf(map.get("latitude")).doubleValue();
        final double longitude = Double.valueOf(map.get("longitude")).doubleValue();

        coordinateTextView = (TextView) view.findViewById(R.id.search_by_address_adapter_coordinate);
        location = new Location("location");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if(myLocation != null){
            distance = location.distanceTo(myLocation);
            // Metres from distanceTo become kilometres, so 1500 m shows as 1.50.
            distance = distance / 1000.0F;
        }
        if(distance != 0.0F) {
            // For US and GB, 16.0934 km divided by 1.609344 gives 10.00 with the miles string;
            // other countries keep kilometres.
            if(Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                float dist = (float) (distance / 1.609344);
                coordinateTextView.setText(String.format("%.2f", dist) + " " + context.getString(R.string.default_mills));
            } else {
                coordinateTextView.setText(String.format("%.2f", distance) + " " + context.getString(R.string.default_kilometers));
            }
        }

		textView = (TextView) view.findViewById(R.id.search_by_address_adapter_title);
		textView.setText(map.get("name"));

		layout = (LinearLayout) view.findViewById(R.id.search_by_address_adapter_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("latitude", latitude);
				intent.putExtra("longitude", longitude);
				intent.putExtra("name", map.get("name"));
                // server_id is passed on as the stored string without parsing.
                intent.putExtra("search_server_id", map.get("server_id"));
                SearchActivity activity = (SearchActivity) context;
				// The result is set before the preferences are written, and the activity finishes
				// only after both.
				activity.setResult(Activity.RESULT_OK, intent);

                MyPreferencesManager preferencesManager = new MyPreferencesManager(context);
                // The saved last latitude, longitude and zoom are set to 0, as in the other search
                // screens.
                preferencesManager.saveFloatPreferences("last_latitude", 0);
                preferencesManager.saveFloatPreferences("last_longitude", 0);
                preferencesManager.saveIntPreferences("last_zoom", 0);
				activity.finish();
			}

		});
		
		return view;
	}

}
