/*
 * Keeps the car/foot radio pair exclusive. When car becomes checked, it unchecks foot, puts the
 * helper into car mode and highlights car in lavender.
 */
package com.beldario.cityguides1055.map_module;

import android.widget.CompoundButton;

import com.beldario.cityguides1055.R;

class CarCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final RoutingActivity activity;

    CarCheckedListener(RoutingActivity routingActivity) {
        activity = routingActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isChecked()) {
            activity.footRadio.setChecked(false);
            // The helper is still null while RoutingActivity.onCreate attaches this listener, so a
            // check change in that window only updates the radios.
            if (activity.routingHelper != null) activity.routingHelper.isByCar = true;
            activity.carRadio.setBackgroundColor(activity.getResources().getColor(R.color.Lavender));
            activity.footRadio.setBackgroundColor(activity.getResources().getColor(R.color.White));
        }
    }
}
