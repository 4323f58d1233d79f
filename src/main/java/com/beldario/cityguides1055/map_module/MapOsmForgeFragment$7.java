/*
 * Thread that waits for the fragment's routing graph and then computes the guide path between two
 * items.
 */
package com.beldario.cityguides1055.map_module;

import java.util.HashMap;

class MapOsmForgeFragment$7 extends Thread {
    final MapOsmForgeFragment fragment;
    final HashMap item;
    final HashMap finalNextItem;
    int x = 0;

    MapOsmForgeFragment$7(MapOsmForgeFragment fragment, HashMap item, HashMap finalNextItem) {
        super();
        this.fragment = fragment;
        this.item = item;
        this.finalNextItem = finalNextItem;
    }

    @Override
    public void run() {
        // wait up to 7 seconds for the routing graph
        while (!fragment.isReady() && x < 7)
            try {
                sleep(1000);
                x++;
            } catch (InterruptedException e) {
                return; // Finish current thread
            }
        // calcPathForGuide runs after the wait even if the graph never became ready; only an
        // interrupt during sleep ends the thread without calculating.
        fragment.calcPathForGuide(item, finalNextItem);
    }
}
