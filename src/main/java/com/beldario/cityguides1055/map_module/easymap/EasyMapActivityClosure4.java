package com.beldario.cityguides1055.map_module.easymap;

import android.view.View;

class EasyMapActivityClosure4 implements View.OnClickListener {
    final EasyMapActivity activity;

    EasyMapActivityClosure4(EasyMapActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        this.activity.allocateCar();
    }
}
