package com.beldario.cityguides1055.map_module.easymap;

import android.view.View;

class EasyMapSearchHelperClosure4 implements View.OnClickListener {
    final EasyMapSearchHelper helper;
    final String serverId;
    final String name;
    final String address;
    final String latitude;
    final String longitude;
    final String mapId;

    EasyMapSearchHelperClosure4(EasyMapSearchHelper helper, String serverId, String name, String address, String latitude, String longitude, String mapId) {
        this.helper = helper;
        this.serverId = serverId;
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.mapId = mapId;
    }

    public void onClick(View v) {
        this.helper.savePointInDb(this.serverId, this.name, this.address, this.latitude, this.longitude, this.mapId);
    }
}
