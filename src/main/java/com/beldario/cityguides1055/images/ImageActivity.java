/*
 * Shows a single picture full screen with pinch zoom inside the drawer layout supplied by
 * SubActivity. onCreate takes the image URL from the intent or, failing that, from the last URL
 * saved in preferences, and optionally shows a round button that opens a link. It then loads the
 * picture with Universal Image Loader while a PhotoViewAttacher handles zoom. The loader's
 * callbacks toggle the progress bar and resync the attacher once loading ends.
 */
package com.beldario.cityguides1055.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.helper.IntentChooser;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.SubActivity;
import com.beldario.cityguides1055.views.BigCircleView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends SubActivity {
    final String LOG_TAG = "ImageActivity";
    ProgressBar progressBar;
    PhotoViewAttacher mAttacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflaterDl = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The page is inflated with no parent and inserted at index 0, before any children mDrawer
        // already holds.
        View view = inflaterDl.inflate(R.layout.image, null, false);
        mDrawer.addView(view, 0);

        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);
        ImageView fullImage = (ImageView)findViewById(R.id.image_image);

        String imageUrl = getIntent().getStringExtra("url");
        // Saving a non-empty URL and reloading it otherwise lets the screen still show the last
        // picture when it is started from an intent without the "url" extra.
        if (imageUrl != null && !imageUrl.equals(""))
            myPreferencesManager.saveStringPreferences("image_activity_pic_url", imageUrl);
        else
            imageUrl = myPreferencesManager.loadStringPreferences("image_activity_pic_url");

        BigCircleView clickOnImage = (BigCircleView) findViewById(R.id.image_circle);
        final String clickUrl = getIntent().getStringExtra("click_url");
        Log.d(LOG_TAG, "click url = " + clickUrl);
        // The open-in-browser button is shown, with the theme color as its pressed background,
        // only for a non-empty "click_url"; otherwise it is removed from the layout with GONE.
        if (clickUrl != null && !clickUrl.equals("")) {
            ThemeColorHelper themeColorHelper = new ThemeColorHelper(this);
            int themeColor = themeColorHelper.getColor();

            clickOnImage.setImageResource(R.drawable.ic_open_in_browser_white_24dp);
            clickOnImage.setPressedBackground(themeColor);
            clickOnImage.setVisibility(View.VISIBLE);
            clickOnImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.d(LOG_TAG, "click");
                    // Constructing the IntentChooser with the "site" kind and the URL is the whole
                    // click action; the instance is not kept.
                    IntentChooser intentChooser = new IntentChooser(ImageActivity.this, "site", clickUrl, null);
                }
            });
        }
        else {
            clickOnImage.setVisibility(View.GONE);
        }
        progressBar = (ProgressBar) findViewById(R.id.image_progress_bar);

        // The attacher takes over zoom and pan before the load starts, as the load's callbacks,
        // which may run at once, call update() to recompute the matrix for the new drawable.
        mAttacher = new PhotoViewAttacher(fullImage);
        // The attacher applies this scale type itself through the image matrix it manages.
        mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mAttacher.update();

        Log.d(LOG_TAG, "pic url= " + imageUrl);
        if (imageUrl != null && !imageUrl.equals("")) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The loader is a process-wide singleton; it is initialised with defaults only if no
            // earlier screen has done so, since displayImage needs an initialised loader.
            if (!imageLoader.isInited())
                imageLoader.init(ImageLoaderConfiguration.createDefault(this));
            // Images are cached on disk, so reopening the same URL need not download it again.
            imageLoader.displayImage(imageUrl, fullImage, new DisplayImageOptions.Builder().cacheOnDisk(true).build(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Each of the three ending callbacks hides the spinner, so it cannot stay
                    // visible after a failure or cancellation.
                    progressBar.setVisibility(View.GONE);
                    mAttacher.update();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                    mAttacher.update();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressBar.setVisibility(View.GONE);
                    mAttacher.update();
                }
            });
        }
    }

    @Override
    public void setActionBarTitle() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String actionBarTitle = getIntent().getStringExtra("title");
            actionBar.setTitle(actionBarTitle);
        }
    }
}
