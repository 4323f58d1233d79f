/*
 * Mirror of the car listener. When foot becomes checked, it unchecks car, puts the helper into
 * foot mode and highlights foot in lavender.
 */
package com.beldario.cityguides1055.map_module;

import android.widget.CompoundButton;

import com.beldario.cityguides1055.R;

class FootCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final RoutingActivity activity;

    FootCheckedListener(RoutingActivity routingActivity) {
        activity = routingActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isChecked()) {
            activity.carRadio.setChecked(false);
            // The helper is still null while RoutingActivity.onCreate attaches this listener, so a
            // check change in that window only updates the radios.
            if (activity.routingHelper != null) activity.routingHelper.isByCar = false;
            activity.footRadio.setBackgroundColor(activity.getResources().getColor(R.color.Lavender));
            activity.carRadio.setBackgroundColor(activity.getResources().getColor(R.color.White));
        }
    }
}
