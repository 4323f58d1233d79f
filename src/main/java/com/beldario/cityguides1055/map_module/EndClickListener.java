/*
 * Forwards taps on the end-point button to RoutingHelper.clickAtEndButton, which opens the
 * three-way choice dialog.
 */
package com.beldario.cityguides1055.map_module;

import android.view.View;

class EndClickListener implements View.OnClickListener {

    final RoutingHelper helper;

    EndClickListener(RoutingHelper curHelper) {
        helper = curHelper;
    }

    @Override
    public void onClick(View view) {
        helper.clickAtEndButton();
    }
}
