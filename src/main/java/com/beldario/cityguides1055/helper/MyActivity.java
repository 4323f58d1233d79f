/*
 * Base activity that sets the action bar title from the launching intent on create, recolors the
 * action bar on every resume and reports start and stop to EasyTracker. On API 11 and above it
 * forwards configuration changes, post-create and menu selections to mDrawerToggle. A subclass
 * must set mDrawerToggle before those callbacks run, because it is used without a null check.
 */
package com.beldario.cityguides1055.helper;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.theme.ThemeColorHelper;

public class MyActivity extends AppCompatActivity {
	final String LOG_TAG = "MyActivity";
	Menu menu;
	/**
	 * Assigned by subclasses; onPostCreate, onConfigurationChanged and onOptionsItemSelected read
	 * it on API 11+.
	 */
	protected ActionBarDrawerToggle mDrawerToggle;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;

		return super.onCreateOptionsMenu(this.menu);
	}

	@Override
	public void onLowMemory() {
		Log.d(LOG_TAG, "onLowMemory");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// ex. if using drawer toggle, it needs to handle event first
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// If the toggle consumes the item, the switch below is skipped.
			if (mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}

		switch (item.getItemId()) {
		case R.id.action_menu:
			new IntentChooser(this, "busket", null, "");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Runs after onPostCreate so the drawer indicator matches any restored drawer state.
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Change actionbar background color
		ActionBar ab = getSupportActionBar();
		// The theme color is read again on each resume, so a color changed elsewhere shows when
		// the user returns.
		ThemeColorHelper themeColorHelper = new ThemeColorHelper(this);
		if (ab != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ab.setBackgroundDrawable(new ColorDrawable(themeColorHelper.getThemeColor()));
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onStart() {
		// EasyTracker needs activityStart here and activityStop in onStop as a pair, so visible
		// time is counted per activity.
		super.onStart();
		// Google Analytics Start Code Below
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Google Analytics Stop Code Below
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Runs from onCreate; an empty "title" extra counts as a title and leaves the bar blank.
	 */
	public void setActionBarTitle() {
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		// The launching Intent's "title" extra is shown, or a default title when it has none.
		if (title == null) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(this.getString(R.string.default_main));
			}
		} else if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
		}
	}
}
