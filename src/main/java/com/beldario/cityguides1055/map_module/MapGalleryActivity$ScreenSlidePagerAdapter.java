/*
 * Pager adapter for MapGalleryActivity with one page per entry of picsUrls. Each page is a new
 * GalleryFragment whose arguments carry that picture's url, author, name and license.
 */
package com.beldario.cityguides1055.map_module;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.beldario.cityguides1055.images.GalleryFragment;

class MapGalleryActivity$ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    final MapGalleryActivity outer;

    public MapGalleryActivity$ScreenSlidePagerAdapter(MapGalleryActivity activity, FragmentManager fm) {
        super(fm);
        this.outer = activity;
    }

    @Override
    public int getCount() {
        // Throws NullPointerException when the intent had no pics_urls.
        return outer.picsUrls.length;
    }

    @Override
    public Fragment getItem(int position) {
    	Bundle args = new Bundle();
    	args.putString("pic_url", outer.picsUrls[position]);
    	args.putString("pic_author", outer.picsAuthors[position]);
    	args.putString("pic_name", outer.picsNames[position]);
    	args.putString("pic_license", outer.picsLicenses[position]);
    	
		// A fresh fragment is built on each call, and its arguments are its only input.
		Fragment fragment = new GalleryFragment();
		fragment.setArguments(args);
        return fragment;
    }
}
