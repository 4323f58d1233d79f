/*
 * Robospice listener for the Bing address request: a failure is only logged, while a success
 * converts the Retrofit response to a string and passes it to the fragment's Bing parser.
 */
package com.beldario.cityguides1055.map_module;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import retrofit.client.Response;

final class AddressSearchFragment$BingRequestListener implements RequestListener<Response> {

    final AddressSearchFragment this$0;

    AddressSearchFragment$BingRequestListener(AddressSearchFragment addresssearchfragment) {
    	this$0 = addresssearchfragment;
    }

    @Override
    public void onRequestFailure(SpiceException spiceexception) {
        Log.d("AddressSearchFragment", "My Request failed");
    }

    @Override
    public void onRequestSuccess(Response response) {
        Log.d("AddressSearchFragment", "My Request success");
        // A null response is skipped, so nothing is parsed or shown.
        if(response != null) {
            String s = this$0.convertResponseToString(response);
            this$0.parseBingAddress(s);
        }
    }
}
