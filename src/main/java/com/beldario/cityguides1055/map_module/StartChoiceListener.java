/*
 * Handles a pick in the start-point dialog built by RoutingHelper.clickAtStartButton, branching on
 * item order: 0 uses the device location, 1 opens SearchActivity and 2 opens FavoriteListActivity.
 * The two screens reply through RoutingActivity.onActivityResult under request code 464, which
 * routes them to the start point. The location branch writes the helper's start coordinates and
 * button text directly. Every branch ends by dismissing the shared choice dialog.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;

class StartChoiceListener implements DialogInterface.OnClickListener {

    final RoutingHelper helper;

    StartChoiceListener(RoutingHelper curHelper) {
        helper = curHelper;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Counted on every pick, before the event for the chosen branch.
        helper.easyTracker.send(MapBuilder.createEvent("routing", "start point", "loads", null).build());

        if (i == 1) {
            helper.easyTracker.send(MapBuilder.createEvent("routing", "start point", "by search", null).build());
            Intent intent = new Intent(helper.context, SearchActivity.class);
            intent.putExtra("master_type", "routing");
            ((Activity) helper.context).startActivityForResult(intent, 464);
        } else if (i == 0) {
            helper.easyTracker.send(MapBuilder.createEvent("routing", "start point", "my location", null).build());

            Location currentLocation = helper.myLocationManager.getLocation();
            if (currentLocation != null) {
                // A fix outside the stored map borders is replaced by the map centre from
                // preferences, so the start stays on the offline map, and a toast explains the
                // substitution.
                if (!helper.isUserInMapLocation(currentLocation)) {
                    helper.startLat = helper.getLatitudeCenter();
                    helper.startLng = helper.getLongitudeCenter();
                    Toast.makeText(helper.context, helper.context.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
                } else {
                    helper.startLat = currentLocation.getLatitude();
                    helper.startLng = currentLocation.getLongitude();
                }
                // Shows both coordinates rounded to four places, e.g. 13.404954 becomes 13.405.
                helper.startPoint.setText(helper.round(helper.startLat, 4) + ", " + helper.round(helper.startLng, 4));
            } else {
                // With no fix, the start point keeps whatever value it had before.
                helper.easyTracker.send(MapBuilder.createEvent("routing", "start point", "my location not found", null).build());
                Toast.makeText(helper.context, helper.context.getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
            }
        } else {
            helper.easyTracker.send(MapBuilder.createEvent("routing", "start point", "favorite", null).build());
            Intent intent = new Intent(helper.context, FavoriteListActivity.class);
            ((Activity) helper.context).startActivityForResult(intent, 464);
        }
        // A single-choice list does not close on a pick, so the dialog is closed here after every
        // branch.
        if (helper.alertDialog != null) {
            helper.alertDialog.dismiss();
        }
    }
}
