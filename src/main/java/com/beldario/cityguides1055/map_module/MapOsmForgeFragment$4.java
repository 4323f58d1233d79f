/*
 * Background route calculation between two coordinates, using the fragment's loaded GraphHopper
 * instance tmpHopp with bidirectional Dijkstra, no turn instructions and a minimum precision hint
 * of 1. doInBackground only produces a response or an error code. onPostExecute then either draws
 * the route, recentres the map on the destination and appends the response to myResponseList, or
 * shows a matching error toast and deletes the route. The location-outside-map toast comes first
 * whenever isCoordinatesWrong is set, whatever the outcome.
 */
package com.beldario.cityguides1055.map_module;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.beldario.cityguides1055.R;

import java.util.logging.Level;

import org.mapsforge.core.model.LatLong;

class MapOsmForgeFragment$4 extends AsyncTask<Void, Void, GHResponse> {
    final MapOsmForgeFragment fragment;
    final double fromLat;
    final double fromLon;
    final double toLat;
    final double toLon;
    final boolean isCoordinatesWrong;
    // 1 - routing map not found, 2 - route not found
    int errorCode=0;

    MapOsmForgeFragment$4(MapOsmForgeFragment fragment, double fromLat, double fromLon, double toLat, double toLon,
            boolean isCoordinatesWrong) {
        super();
        this.fragment = fragment;
        this.fromLat = fromLat;
        this.fromLon = fromLon;
        this.toLat = toLat;
        this.toLon = toLon;
        this.isCoordinatesWrong = isCoordinatesWrong;
    }

    @Override
    protected GHResponse doInBackground(Void... v) {
        GHResponse ghResp = null;
        // A zero start latitude or longitude skips routing entirely: the response stays null and
        // errorCode stays 0, so onPostExecute takes the failure branch with no toast and no
        // deleteRoute.
        if (fromLat != 0 && fromLon != 0) {
            try {
                GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon)
                        .setAlgorithm("dijkstrabi")
                        .putHint("instructions", false).putHint("douglas.minprecision", 1);
                ghResp = fragment.tmpHopp.route(req);
            } catch (IllegalStateException e) {
                fragment.log.log(Level.SEVERE, "IllegalStateException", e);
                errorCode = 1;
            } catch (NullPointerException e) {
                fragment.log.log(Level.SEVERE, "NullPointerException", e);
                errorCode = 2;
            } catch (RuntimeException e) {
                fragment.log.log(Level.SEVERE, "RuntimeException", e);
                errorCode = 2;
            }
        }

        return ghResp;
    }

    @Override
    protected void onPostExecute(GHResponse ghResp) {
        if (isCoordinatesWrong) {
            Toast.makeText(fragment.superMapActivity, fragment.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
        }
        if (ghResp != null && ghResp.isFound()) {

            Log.d("MapOsmForgeFragment", "calc success");
            ((SuperMapActivity) fragment.superMapActivity).easyTracker.send(MapBuilder.createEvent("map", "vector", "end calc route success", null).build());
            fragment.mapView.getModel().mapViewPosition.setCenter(new LatLong(toLat, toLon));

            // Adding at index size appends the response to the end of the list.
            fragment.myResponseList.add(fragment.myResponseList.size(), ghResp);
            
            fragment.routingInfo.setVisibility(View.VISIBLE);
            fragment.deleteIcon.setVisibility(View.VISIBLE);
            fragment.routeLoader.setVisibility(View.GONE);
            fragment.createRoute(ghResp);
        } else {
            ((SuperMapActivity) fragment.superMapActivity).easyTracker.send(MapBuilder.createEvent("map", "vector", "end calc route with error", null).build());
            if (errorCode == 1) {
                Toast.makeText(fragment.superMapActivity, fragment.getString(R.string.routing_map_not_found), Toast.LENGTH_SHORT).show();
                fragment.deleteRoute();
            } else if (errorCode == 2) {
                Toast.makeText(fragment.superMapActivity, fragment.getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
                fragment.deleteRoute();
            } 
        }
    }
}
