package com.beldario.cityguides1055.map_module;

import android.content.Context;

/**
 * The favorites screen's list: MarkersAdapter rows without the counter circles.
 */
public class FavoritesMarkersAdapter extends MarkersAdapter {

    public FavoritesMarkersAdapter(Context context, MarkersSorted[] array) {
        super(context, array, null, null);
    }
}
