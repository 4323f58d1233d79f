/*
 * Robospice listener for the Yandex address request: failures are only logged, and a successful
 * response is read into a string by ResponseHelper and handed to the fragment's Yandex parser.
 */
package com.beldario.cityguides1055.map_module;

import android.util.Log;

import com.beldario.cityguides1055.network.ResponseHelper;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;

import retrofit.client.Response;

final class AddressSearchFragment$YandexRequestListener implements RequestListener<Response> {

    final AddressSearchFragment this$0;

    AddressSearchFragment$YandexRequestListener(AddressSearchFragment addresssearchfragment) {
        this$0 = addresssearchfragment;
    }

    @Override
    public void onRequestFailure(SpiceException spiceexception) {
        Log.d("AddressSearchFragment", "My Request failed");
    }


	@Override
	public void onRequestSuccess(Response response) {
        Log.d("AddressSearchFragment", "My Request success");
        String s;
        try {
        	ResponseHelper helper = new ResponseHelper();
        	s = helper.responseToString(response);
        	// A null string is not parsed.
        	if(s != null) {
        		this$0.parseYandexRequest(s);
        	}
        }// try
        catch (IOException e){
        	// A read error ends the callback silently: nothing is parsed and no error is shown.
        	return;
        }
        
    }

}
