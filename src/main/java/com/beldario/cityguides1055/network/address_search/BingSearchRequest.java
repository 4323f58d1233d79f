package com.beldario.cityguides1055.network.address_search;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.Locale;

import retrofit.client.Response;

/**
 * Geocodes a text near userLocation ("latitude,longitude"): at most 2 results.
 */
public class BingSearchRequest extends RetrofitSpiceRequest<Response, AddressBingSearchService.BingApi> {

    // Bing Maps keys of the app; the callers pick keys[0] or keys[1..2]
    public String[] keys = new String[]{"bing-maps-key-0", "bing-maps-key-1", "bing-maps-key-2"};

    String query;
    String userLocation;

    public BingSearchRequest(String query, String userLocation) {
        super(Response.class, AddressBingSearchService.BingApi.class);
        this.query = query;
        this.userLocation = userLocation;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().search(query, keys[0], userLocation, Locale.getDefault().getLanguage(), 2);
    }
}
