/*
 * Map marker for one item that selects itself when tapped and undoes the previous selection on
 * taps elsewhere. A hit hands the marker and its item to selectMarker and consumes the tap. A miss
 * hides any open info window, puts the normal icon back on the last selected marker and redraws
 * the markers layer. It then returns false so the tap can reach other layers.
 */
package com.beldario.cityguides1055.map_module;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;

class MapOsmForgeFragment$9 extends Marker {
    final MapOsmForgeFragment fragment;
    final Context context;
    final HashMap item;

    MapOsmForgeFragment$9(MapOsmForgeFragment fragment, LatLong latLong, Bitmap bitmap, int horizontalOffset,
            int verticalOffset, Context context, HashMap item) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.fragment = fragment;
        this.context = context;
        this.item = item;
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        if (contains(layerXY, tapXY)) {
            fragment.selectMarker(context, this, item);
            return true;
        } else {
            if (fragment.superMapActivity.infoWindowHelper != null) {
                fragment.hideInfoWindow();
            }
            if (fragment.lastMarker != null && fragment.lastItem != null) {
                Drawable drawable = fragment.markerIconHelper.getDrawableIcon(fragment.lastItem);
                // The bitmap swap only happens on Honeycomb or later. The reference count is
                // raised because mapsforge bitmaps are reference counted and the marker keeps this
                // one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    fragment.lastBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
                    fragment.lastBitmap.incrementRefCount();
                    fragment.lastMarker.setBitmap(fragment.lastBitmap);
                }
                final Layers layers = fragment.mapView.getLayerManager().getLayers();
                // The index is checked against the layer count so that a layers list without the
                // markers layer is not read out of range.
                if (layers.size() > fragment.markersLayerIndex) {
                    layers.get(fragment.markersLayerIndex).requestRedraw();
                }

            }
        }
        // These logs run only on a miss, since a hit returns earlier.
        Log.d("MapOsmForgeFragment", "NO point viewPosition= " + layerXY.toString());
        Log.d("MapOsmForgeFragment", "NO point tapPoint= " + tapXY.toString());
        return false;
    }
}
