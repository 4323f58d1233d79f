/*
 * Tile rendering layer for the offline map that also listens for long presses. On a map or easy
 * map host, a long press stores the pressed coordinate as a temporary point in the user database
 * through the fragment; other hosts ignore it.
 */
package com.beldario.cityguides1055.map_module;

import com.beldario.cityguides1055.map_module.easymap.EasyMapActivity;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewPosition;

class MapOsmForgeFragment$3 extends TileRendererLayer {
    final MapOsmForgeFragment fragment;

    MapOsmForgeFragment$3(MapOsmForgeFragment fragment, TileCache tileCache, MapDataStore mapDataStore,
            MapViewPosition mapViewPosition, boolean isTransparent, boolean renderLabels,
            GraphicFactory graphicFactory) {
        super(tileCache, mapDataStore, mapViewPosition, isTransparent, renderLabels, graphicFactory);
        this.fragment = fragment;
    }

    @Override
    public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
        if (fragment.superMapActivity instanceof EasyMapActivity || fragment.superMapActivity instanceof MapActivity) {
            fragment.saveTempPointInUserDb(tapLatLong);
        }
        // Returning false leaves the long press unconsumed, so other layers can still react to it.
        return false;
    }

}
