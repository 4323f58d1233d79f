/*
 * Forwards taps on the generate button to RoutingHelper.clickAtGenerateButton, which checks both
 * points and then starts routing.
 */
package com.beldario.cityguides1055.map_module;

import android.view.View;

class GenerateClickListener implements View.OnClickListener {

    final RoutingHelper helper;

    GenerateClickListener(RoutingHelper curHelper) {
        helper = curHelper;
    }

    @Override
    public void onClick(View view) {
        helper.clickAtGenerateButton();
    }
}
