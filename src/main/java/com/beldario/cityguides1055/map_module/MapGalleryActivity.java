/*
 * Full-screen gallery that pages through pictures passed in the launching intent as four parallel
 * arrays. pic_position picks the first page shown, and the pager adapter reads the arrays straight
 * from these fields.
 */
package com.beldario.cityguides1055.map_module;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.SubActivity;
import com.beldario.cityguides1055.images.GalleryFragment;
import com.beldario.cityguides1055.menu.LeftMenuLoader;

public class MapGalleryActivity extends SubActivity {

	int myPosition;
	String[] picsUrls;
	String[] picsAuthors;
	String[] picsNames;
	String[] picsLicenses;
	
	private ViewPager mPager;

	private PagerAdapter mPagerAdapter;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_gallery_activity);
        
		EasyTracker tracker = EasyTracker.getInstance(MapGalleryActivity.this);
		tracker.send(MapBuilder.createEvent("gallery", "loads counter", "loads", null).build());

        // The action bar call runs only on API 14 and later, and only when a support action bar
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	
            if (getSupportActionBar() != null) {
            	getSupportActionBar().hide();
            }
            
        }

    	// All four arrays must be present and at least as long as pics_urls: the page count comes
    	// from pics_urls and each page indexes the others with the same position.
    	picsUrls = getIntent().getStringArrayExtra("pics_urls");
    	picsAuthors = getIntent().getStringArrayExtra("pics_authors");
    	picsNames = getIntent().getStringArrayExtra("pics_names");
    	picsLicenses = getIntent().getStringArrayExtra("pics_licenses");
        // Defaults to 0, the first picture; ViewPager clamps an out-of-range position to the valid
        // pages.
        myPosition = getIntent().getIntExtra("pic_position", 0);
        
		mPager = (ViewPager) findViewById(R.id.map_gallery_activity_pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        
        mPager.setCurrentItem(myPosition);
        
        initLeftMenu();
        
    }	

	@Override
	public void setActionBarTitle() {

	}

	public void initLeftMenu(){
    	
    	LeftMenuLoader leftMenuLoader = new LeftMenuLoader();
    	leftMenuLoader.loadLeftMenu(this);
    	
    }

    /**
     * One page per entry of picsUrls. Each page is a new GalleryFragment whose arguments carry that
     * picture's url, author, name and license.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    public ScreenSlidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Throws NullPointerException when the intent had no pics_urls.
        return picsUrls.length;
    }

    @Override
    public Fragment getItem(int position) {
    	Bundle args = new Bundle();
    	args.putString("pic_url", picsUrls[position]);
    	args.putString("pic_author", picsAuthors[position]);
    	args.putString("pic_name", picsNames[position]);
    	args.putString("pic_license", picsLicenses[position]);
    	
		// A fresh fragment is built on each call, and its arguments are its only input.
		Fragment fragment = new GalleryFragment();
		fragment.setArguments(args);
        return fragment;
    }
    }
    
}
