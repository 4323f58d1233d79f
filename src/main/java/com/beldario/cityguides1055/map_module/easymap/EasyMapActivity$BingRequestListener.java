package com.beldario.cityguides1055.map_module.easymap;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import retrofit.client.Response;

final class EasyMapActivity$BingRequestListener implements RequestListener<Response> {
    final EasyMapActivity activity;

    EasyMapActivity$BingRequestListener(EasyMapActivity activity) {
        this.activity = activity;
    }

    public void onRequestFailure(SpiceException spiceException) {
        Log.d("EasyMapActivity", "Bing Error");
        this.activity.easyMapSearchHelper.searchFinished();
    }

    public void onRequestSuccess(Response initResult) {
        Log.d("EasyMapActivity", "Bing OK");
        this.activity.convertResponseToString(initResult, 1);
    }
}
