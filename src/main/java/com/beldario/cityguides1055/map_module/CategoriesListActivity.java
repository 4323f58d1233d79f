/*
 * Activity that shows the list of map categories inside the SubActivity drawer. onCreate inflates
 * the layout, puts it first in the drawer and then fills the list. setCategories reads map_id and
 * map_name from the database file named by Settings, sorted by name, and wraps the rows in a
 * SearchPoiCategoriesAdapter. The action bar's add item opens AddYourCompanyActivity.
 */
package com.beldario.cityguides1055.map_module;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.MapListDb;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.helper.SubActivity;

import java.util.HashMap;

public class CategoriesListActivity extends SubActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.categories_list, null, false);

		// add the custom layout of this activity to the drawer container.
		mDrawer.addView(view, 0);
		// Must follow addView: the list view is found through the activity's view tree, which
		// holds the inflated layout only after it is added.
		setCategories();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.categories, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.categories_add:
			startAddCompany();
			break;
		default:
			// Other menu items fall through to SubActivity's handling.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void setCategories() {
		ListView listView = (ListView) findViewById(R.id.categories_list_listview); 
		String myDbFilename = new Settings().getDbFileName(this);
		MapListDb mapListDb = new MapListDb(this, myDbFilename);
		String[] orderByFields = new String[] { "map_id", "map_name" };
		SparseArray<HashMap<String, String>> mapRows;
		mapRows = mapListDb.selectAll(orderByFields, "map_name ASC");
		SearchPoiCategoriesAdapter mapListAdapter = new SearchPoiCategoriesAdapter(this, mapRows, false);
		// The database is closed once selectAll has returned its rows; the adapter works from
		// mapRows.
		mapListDb.close();
		listView.setAdapter(mapListAdapter);
	}
	
	private void startAddCompany() {
		Intent intent = new Intent(this, AddYourCompanyActivity.class);
		startActivity(intent);
	}

	@Override
	public void setActionBarTitle() {
		
	}


}
