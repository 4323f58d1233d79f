/*
 * Shows a grid of picture thumbnails passed in as four parallel string arrays in the intent,
 * sending one analytics event each time it is created; taps on thumbnails are handled by
 * SampleGridViewAdapter.
 */
package com.beldario.cityguides1055.images;

import android.os.Bundle;
import android.widget.GridView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.SubActivity;

public class ImagesGridViewActivity extends SubActivity {
    final String LOG_TAG = "ImagesGridViewActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.images_grid_activity);

        super.loadLeftMenu();

        EasyTracker.getInstance(this).send(MapBuilder.createEvent("image grid", "loads counter", "loads", null).build());

        GridView gridView = (GridView) findViewById(R.id.images_grid_activity_grid);
        String[] picsUrls = getIntent().getStringArrayExtra("pics_urls");
        String[] picsAuthors = getIntent().getStringArrayExtra("pics_authors");
        String[] picPageUrls = getIntent().getStringArrayExtra("pics_names");
        String[] picsLicenses = getIntent().getStringArrayExtra("pics_licenses");

        // Without URLs the grid gets no adapter and stays empty; the other three arrays are passed
        // as they are and are expected to line up with the URLs by index.
        if (picsUrls != null && picsUrls.length > 0)
            gridView.setAdapter(new SampleGridViewAdapter(this, picsUrls, picsAuthors, picPageUrls, picsLicenses));
    }

    @Override
    public void setActionBarTitle() {
    }
}
