/*
 * Runnable that hides the fragment's routing info panel; because it touches a view, it has to run
 * on the UI thread.
 */
package com.beldario.cityguides1055.map_module;

import android.view.View;

class MapOsmForgeFragment$5 implements Runnable {
    final MapOsmForgeFragment fragment;

    MapOsmForgeFragment$5(MapOsmForgeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.routingInfo.setVisibility(View.GONE);
    }
}
