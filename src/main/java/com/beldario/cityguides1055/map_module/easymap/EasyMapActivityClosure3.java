package com.beldario.cityguides1055.map_module.easymap;

import android.text.Editable;
import android.text.TextWatcher;

class EasyMapActivityClosure3 implements TextWatcher {
    final EasyMapActivity activity;

    EasyMapActivityClosure3(EasyMapActivity activity) {
        this.activity = activity;
    }

    public void afterTextChanged(Editable arg0) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(s.toString().length() >= 3) {
            if(!this.activity.easyMapSearchHelper.isSearchInProgress) {
                this.activity.easyMapSearchHelper.startSearch(s.toString());
            } else {
                this.activity.tempQuery = s.toString();
            }
        } else if(!this.activity.easyMapSearchHelper.isSearchInProgress) {
            this.activity.easyMapSearchHelper.startSearchNoQuery();
        }

    }
}
