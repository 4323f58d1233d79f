/*
 * Builds the search screen by reading master_type and the database file name from the intent and
 * Settings, then inflating the layout into the drawer inherited from SubActivity. A ViewPager
 * shows the three tab fragments, with titles taken from an array in the same order. The address
 * database name starts out equal to the main database name. The class also offers helpers for
 * network state and for the soft keyboard.
 */
package com.beldario.cityguides1055.map_module;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.helper.SubActivity;

/**
 * Search screen with three tabs: points, address and coordinates. Each tab ends it with RESULT_OK
 * and the extras latitude, longitude, name (not for coordinates) and search_server_id.
 * master_type "routing" makes the points tab list all points instead of the categories.
 */
public class SearchActivity extends SubActivity {

    final String LOG_TAG = "SearchActivity";

    // true: the address tab searches addr_search with LIKE; false: the FTS table
    // addr_search_virtual of addressSearchDbFileName, falling back to LIKE when it is missing
    public static boolean ADDRESS_SEARCH_WITHOUT_VIRTUAL_TABLE = false;

    /**
     * Value of the master_type intent extra; null when the extra is absent.
     */
    String masterType;
    String mainDbFileName;
    /**
     * Set to the main database file name in onCreate; may be changed later to point the address
     * search at another file.
     */
    String addressSearchDbFileName;
    /**
     * Neither this nor addressSearchFragment is assigned in this class.
     */
    DbManager addressSearchDb;
    MyLocationManager myLocationManager;
    public AddressSearchFragment addressSearchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        masterType = getIntent().getStringExtra("master_type");
        mainDbFileName = new Settings().getDbFileName(this);
        addressSearchDbFileName = mainDbFileName;
        myLocationManager = new MyLocationManager(this, LOG_TAG);

        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.search_activity, null, false);
        // Index 0 places the search layout first among mDrawer's children.
        mDrawer.addView(view, 0);

        ViewPager viewPager = (ViewPager) findViewById(R.id.search_activity_pager);
        // With three pages, no page is further than two away from any other, so a limit of 2 keeps
        // all three fragments alive while swiping.
        viewPager.setOffscreenPageLimit(2);
        // FragmentPagerAdapter calls getItem only when the fragment manager has no fragment yet
        // for that position, so each tab is created once and reused after that.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) return new SearchPoiFragment();
                if (position == 1) return new AddressSearchFragment();
                // Reached for position 2, the only other value getCount allows.
                return new SearchCoordinatesFragment();
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Must stay in the same order as getItem; position is always 0 to 2 because
                // getCount returns 3.
                int[] titles = {R.string.search_tab_points, R.string.search_tab_address, R.string.search_tab_coordinates};
                return getString(titles[position]);
            }
        });
    }

    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title is skipped silently when the theme provides no action bar.
            actionBar.setTitle(getString(R.string.default_search));
        }
    }

    public boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Returns false when there is no active network, and also when a network exists but is not
        // yet connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void showKeyboard() {
        View view = getCurrentFocus();
        // Both keyboard helpers do nothing when no view has focus, because the keyboard is tied to
        // a focused view or its window token.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideSoftKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
