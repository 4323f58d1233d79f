package com.beldario.cityguides1055.map_module.easymap;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import retrofit.client.Response;

final class EasyMapActivity$YandexRequestListener implements RequestListener<Response> {
    final EasyMapActivity activity;

    EasyMapActivity$YandexRequestListener(EasyMapActivity activity) {
        this.activity = activity;
    }

    public void onRequestFailure(SpiceException spiceException) {
        this.activity.convertResponseToString(null, 0);
    }

    public void onRequestSuccess(Response initResult) {
        this.activity.convertResponseToString(initResult, 0);
    }
}
