/*
 * Background task that loads a GraphHopper routing graph for mobile use from external storage into
 * the fragment's tmpHopp, with CH shortcuts for the fastest weighting. While it runs,
 * prepareInProgress is true and x counts attempts. onPostExecute clears both, and after a failed
 * load it asks the fragment to load again while x is still below 3. The background step always
 * returns null, so only the error state matters afterwards.
 */
package com.beldario.cityguides1055.map_module;

import android.graphics.Path;
import android.os.Environment;
import android.util.Log;

import com.graphhopper.GraphHopper;

import java.io.File;

class MapOsmForgeFragment$2 extends GHAsyncTask<Void, Void, Path> {
    final MapOsmForgeFragment fragment;
    final String routingType;

    MapOsmForgeFragment$2(MapOsmForgeFragment fragment, String routingType) {
        super();
        this.fragment = fragment;
        this.routingType = routingType;
    }

    @Override
    protected Path saveDoInBackground(Void... v) {
        fragment.x++;
        fragment.prepareInProgress = true;
        fragment.tmpHopp = new GraphHopper().forMobile();
        fragment.tmpHopp.setCHShortcuts("fastest");

        // car graph lies directly in /mobotex/, foot graph in its own "-gh" folder
        File dir = null;
        if (routingType.equals("car")) {
            Log.d("MapOsmForgeFragment", "Auto");
            dir = new File(Environment.getExternalStorageDirectory(), "/mobotex/");
        } else {
            Log.d("MapOsmForgeFragment", "Foot");
            dir = new File(Environment.getExternalStorageDirectory(), "/mobotex/" 
                    + fragment.mapFileName + "-gh/");
        }

        // For a routingType other than car and a mapFileName of city, the graph path becomes
        // <external storage>/mobotex/city-gh/city; for car it is <external storage>/mobotex/city.
        fragment.tmpHopp.load(new File(dir, fragment.mapFileName).getAbsolutePath());

        Log.d("MapOsmForgeFragment", "found graph " + fragment.tmpHopp.getGraph().toString() + ", nodes:" + fragment.tmpHopp.getGraph().getNodes());
        return null;
    }

    @Override
    protected void onPostExecute(Path arg) {
        if (super.hasError()) {
            Log.d("MapOsmForgeFragment", "An error happend while creating graph:" + super.getErrorMessage());
            if (fragment.x < 3) {
                fragment.loadGraphStorage(routingType);
            }

        } else {
            Log.d("MapOsmForgeFragment", "Finished loading graph.");
        }
        fragment.x = 0;
        fragment.prepareInProgress = false;
    }
}
