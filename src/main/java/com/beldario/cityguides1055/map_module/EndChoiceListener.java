/*
 * Handles a pick in the end-point dialog built by RoutingHelper.clickAtEndButton, and the dialog's
 * item order decides the branch: 0 uses the device location, 1 opens SearchActivity and 2 opens
 * FavoriteListActivity. The two screens reply through RoutingActivity.onActivityResult under
 * request code 741. The location branch writes the helper's end coordinates and button text
 * directly. Every branch ends by dismissing the choice dialog held in the helper.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;

class EndChoiceListener implements DialogInterface.OnClickListener {

    final RoutingHelper helper;

    EndChoiceListener(RoutingHelper curHelper) {
        helper = curHelper;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Counted on every pick, before the event for the chosen branch.
        helper.easyTracker.send(MapBuilder.createEvent("routing", "end point", "loads", null).build());
        if (i == 1) {
            helper.easyTracker.send(MapBuilder.createEvent("routing", "end point", "by search", null).build());
            Intent intent = new Intent(helper.context, SearchActivity.class);
            intent.putExtra("master_type", "routing");
            ((Activity) helper.context).startActivityForResult(intent, 741);
        } else if (i == 0) {
            helper.easyTracker.send(MapBuilder.createEvent("routing", "end point", "my location", null).build());
            Location currentLocation = helper.myLocationManager.getLocation();
            if (currentLocation != null) {
                // A fix outside the stored map borders is replaced by the map centre from
                // preferences, so the end point stays on the offline map, and a toast tells the
                // user why.
                if (!helper.isUserInMapLocation(currentLocation)) {
                    helper.endLat = helper.getLatitudeCenter();
                    helper.endLng = helper.getLongitudeCenter();
                    Toast.makeText(helper.context, helper.context.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
                } else {
                    helper.endLat = currentLocation.getLatitude();
                    helper.endLng = currentLocation.getLongitude();
                }
                // Shows both coordinates rounded to four places, e.g. 52.123456 becomes 52.1235.
                helper.endPoint.setText(helper.round(helper.endLat, 4) + ", " + helper.round(helper.endLng, 4));
            } else {
                // With no fix, the end point keeps whatever value it had before.
                helper.easyTracker.send(MapBuilder.createEvent("routing", "end point", "my location not found", null).build());
                Toast.makeText(helper.context, helper.context.getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
            }
        } else {
            helper.easyTracker.send(MapBuilder.createEvent("routing", "end point", "favorite", null).build());
            Intent intent = new Intent(helper.context, FavoriteListActivity.class);
            ((Activity) helper.context).startActivityForResult(intent, 741);
        }
        // Picking an item in a single-choice list does not close the dialog by itself, so it is
        // closed here after every branch.
        if (helper.alertDialog != null) {
            helper.alertDialog.dismiss();
        }
    }
}
