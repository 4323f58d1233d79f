/*
 * Registers BingApi with RoboSpice's Retrofit setup on create, points it at the Bing base URL, and
 * builds the adapter with a timeout client.
 */
package com.beldario.cityguides1055.network.address_search;

import com.beldario.cityguides1055.network.TimeoutUrlConnectionClient;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * RoboSpice service for the Bing Maps locations API (requests below API 21; later ones go through
 * MyTaskGet).
 */
public class AddressBingSearchService extends RetrofitGsonSpiceService {

    public interface BingApi {
        /**
         * Each parameter goes into the query string, and the call returns the raw Response, so the
         * caller parses the body itself.
         */
        @GET("/REST/v1/Locations/")
        Response search(@Query("query") String query, @Query("key") String key, @Query("userLocation") String userLocation,
                        @Query("culture") String culture, @Query("maxResults") int maxResults);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(BingApi.class);
    }

    @Override
    protected String getServerUrl() {
        return "http://dev.virtualearth.net";
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        // Keeps the settings the parent builder sets and replaces only the HTTP client.
        return super.createRestAdapterBuilder().setClient(new TimeoutUrlConnectionClient());
    }
}
