/*
 * Forwards taps on the start-point button to RoutingHelper.clickAtStartButton, which opens the
 * three-way choice dialog.
 */
package com.beldario.cityguides1055.map_module;

import android.view.View;

class StartClickListener implements View.OnClickListener {

    final RoutingHelper helper;

    StartClickListener(RoutingHelper curHelper) {
        helper = curHelper;
    }

    @Override
    public void onClick(View view) {
        helper.clickAtStartButton();
    }
}
