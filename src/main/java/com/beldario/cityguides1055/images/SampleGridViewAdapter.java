/*
 * Feeds thumbnails into a GridView from parallel arrays indexed by position. getCount and getItem
 * use only the URLs, getView loads each URL with Picasso into a square cell, and a tap opens
 * MapGalleryActivity with all four arrays and the tapped position.
 */
package com.beldario.cityguides1055.images;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.map_module.MapGalleryActivity;

/**
 * The {@link android.widget.Adapter} used to populate the {@link android.widget.GridView} of images.
 */
final class SampleGridViewAdapter extends BaseAdapter {

    String[] picsUrls = null;
    String[] picsAuthors = null;
    String[] picsNames, picsLicenses;
    final Context context;

    public SampleGridViewAdapter(Context context, String[] urls, String[] authors, String[] pageUrls, String[] licenses) {
        this.context = context;
        picsUrls = urls;
        picsAuthors = authors;
        picsNames = pageUrls;
        picsLicenses = licenses;
    }

    @Override
    public int getCount() {
        // picsUrls must be non-null; the grid activity sets this adapter only when it has at least
        // one URL.
        return picsUrls.length;
    }

    @Override
    public String getItem(int position) {
        return picsUrls[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View recycledView, ViewGroup container) {
        SquaredImageView imageView;

        // A recycled cell is reused as it is, so the scale type is set only for newly made cells.
        imageView = (SquaredImageView) recycledView;
        if (imageView == null) {
            imageView = new SquaredImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        String url = getItem(position);

        // fit() waits until the cell has been measured and resizes the download to it, and
        // centerCrop trims it to the square; reusing the view lets Picasso drop the request for
        // the item it showed before.
        Picasso.with(context)
                .load(url)
                .centerCrop()
                .placeholder(R.drawable.ic_noimage_small)
                .error(R.drawable.ic_noimage_small)
                .fit()
                .into(imageView);

        // The listener is replaced on every bind so that a recycled cell opens the gallery at its
        // current position.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (picsUrls != null && picsAuthors.length > 0) {
                    Intent galleryActivityIntent = new Intent(context, MapGalleryActivity.class);
                    galleryActivityIntent.putExtra("pics_urls", picsUrls);
                    galleryActivityIntent.putExtra("pics_authors", picsAuthors);
                    galleryActivityIntent.putExtra("pics_names", picsNames);
                    galleryActivityIntent.putExtra("pics_licenses", picsLicenses);
                    galleryActivityIntent.putExtra("pic_position", position);
                    context.startActivity(galleryActivityIntent);
                }
            }
        });
        return imageView;
    }
}
