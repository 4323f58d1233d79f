package com.beldario.cityguides1055.map_module.easymap;

class EasyMapActivityClosure7 extends Thread {
    int x;
    final EasyMapActivity activity;
    final double startLat;
    final double startLng;
    final double endLat;
    final double endLng;

    EasyMapActivityClosure7(EasyMapActivity activity, double startLat, double startLng, double endLat, double endLng) {
        this.activity = activity;
        this.startLat = startLat;
        this.startLng = startLng;
        this.endLat = endLat;
        this.endLng = endLng;
        this.x = 0;
    }

    public void run() {
        // wait up to seven seconds for the map to become ready
        while(!this.activity.mapOsmForgeFragment.isReady() && this.x < 7) {
            try {
                Thread.sleep(1000);
                ++this.x;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        this.activity.mapOsmForgeFragment.readyToRoute(startLat, startLng, endLat, endLng);
    }
}
