/*
 * Runnable that switches the routing panel to its busy state: the panel and loader become visible
 * and the delete icon is hidden, the icon that a found route shows again.
 */
package com.beldario.cityguides1055.map_module;

import android.view.View;

class MapOsmForgeFragment$6 implements Runnable {
    final MapOsmForgeFragment fragment;

    MapOsmForgeFragment$6(MapOsmForgeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.deleteIcon.setVisibility(View.GONE);
        fragment.routeLoader.setVisibility(View.VISIBLE);
        fragment.routingInfo.setVisibility(View.VISIBLE);
    }
}
