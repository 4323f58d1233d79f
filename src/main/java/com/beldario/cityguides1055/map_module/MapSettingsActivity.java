/*
 * Settings screen that lists a single entry, the map type setting label, through
 * MapSettingsAdapter in the map settings layout.
 */
package com.beldario.cityguides1055.map_module;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.SubActivity;

public class MapSettingsActivity extends SubActivity {

	final String LOG_TAG = "MapSettingsActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(LOG_TAG, "onCreate");

		setContentView(R.layout.map_settings_activity);
		String[] data = { getString(R.string.map_settings_type) };

		ListView lv = (ListView) findViewById(R.id.map_settings_lv);
		lv.setAdapter(new MapSettingsAdapter(this, data));

	}

	/**
	 * Overridden with an empty body, so this screen sets no action bar title here.
	 */
	@Override
	public void setActionBarTitle() {
	}

}
