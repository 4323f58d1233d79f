package com.beldario.cityguides1055.map_module.easymap;

import android.view.View;

class EasyMapActivityClosure5 implements View.OnClickListener {
    final EasyMapActivity activity;

    EasyMapActivityClosure5(EasyMapActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        this.activity.allocateFoot();
    }
}
