package com.beldario.cityguides1055.helper;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;

import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.menu.LeftMenuLoader;

/**
 * Base of the inner screens: a drawer layout with the left menu. A subclass adds its own layout to
 * mDrawer at index 0 after super.onCreate, or sets its own layout and calls loadLeftMenu again.
 */
public class SubActivity extends MyActivity {

	public DrawerLayout mDrawer;
	public EasyTracker easyTracker;
	public MyPreferencesManager myPreferencesManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_activity);

		mDrawer = (DrawerLayout) findViewById(R.id.sub_activity_drawer);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer,
				R.string.action_settings,
				R.string.action_settings);
		mDrawer.setDrawerListener(mDrawerToggle);

		easyTracker = EasyTracker.getInstance(this);
		myPreferencesManager = new MyPreferencesManager(this);

		loadLeftMenu();
	}

	// ищет список левого меню заново, так как подкласс мог установить свой layout
	public void loadLeftMenu() {
		new LeftMenuLoader().loadLeftMenu(this);
	}
}
