/*
 * Click listener for the route delete control: it passes the labels map, vector and delete route
 * to easyTracker, then asks the fragment to delete the route.
 */
package com.beldario.cityguides1055.map_module;

import android.view.View;

import com.google.analytics.tracking.android.MapBuilder;

class MapOsmForgeFragment$1 implements View.OnClickListener {
    final MapOsmForgeFragment fragment;

    MapOsmForgeFragment$1(MapOsmForgeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((SuperMapActivity) fragment.superMapActivity).easyTracker.send(MapBuilder.createEvent("map", "vector", "delete route", null).build());
        fragment.deleteRoute();
    }
}
