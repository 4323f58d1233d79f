package com.beldario.cityguides1055.map_module.easymap;

import android.view.View;

class EasyMapActivityClosure6 implements View.OnClickListener {
    final EasyMapActivity activity;

    EasyMapActivityClosure6(EasyMapActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        if(this.activity.data != null) {
            this.activity.data.clear();
        }

        if(this.activity.mapIdFirst == null && this.activity.mapId != null) {
            this.activity.mapIdFirst = this.activity.mapIdFirstOld;
        }

        this.activity.clearParameters();
        this.activity.setCatalog();
    }
}
