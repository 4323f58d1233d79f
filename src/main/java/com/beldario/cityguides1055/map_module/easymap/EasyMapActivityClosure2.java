package com.beldario.cityguides1055.map_module.easymap;

import android.view.KeyEvent;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;

class EasyMapActivityClosure2 implements TextView.OnEditorActionListener {
    final EasyMapActivity activity;

    EasyMapActivityClosure2(EasyMapActivity activity) {
        this.activity = activity;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = true;
        // 3 is the keyboard's search action
        if(actionId == 3) {
            this.activity.easyTracker.send(MapBuilder.createEvent("easy search", "search press", "loads", null).build());
            this.activity.easyMapSearchHelper.savePointsToDb(true);
        } else {
            result = false;
        }

        return result;
    }
}
