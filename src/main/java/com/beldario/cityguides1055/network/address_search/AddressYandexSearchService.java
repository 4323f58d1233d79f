/*
 * Registers YandexApi with a RoboSpice service so that YandexSearchRequest can get an
 * implementation through getService(). Every call goes to the geocoder host over
 * TimeoutUrlConnectionClient.
 */
package com.beldario.cityguides1055.network.address_search;

import com.beldario.cityguides1055.network.TimeoutUrlConnectionClient;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * RoboSpice service for the Yandex geocoder (requests below API 21; later ones go through MyTaskGet).
 */
public class AddressYandexSearchService extends RetrofitGsonSpiceService {

    /**
     * Each call becomes one GET on the given path with these six query parameters. The raw
     * Response comes back unconverted, so the caller reads the body itself.
     */
    public interface YandexApi {
        @GET("/1.x/")
        Response search(@Query("geocode") String geocode, @Query("format") String format, @Query("ll") String ll,
                        @Query("spn") String spn, @Query("lang") String lang, @Query("results") int results);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The interface has to be registered here, before any request runs, or requests typed on
        // YandexApi get no implementation.
        addRetrofitInterface(YandexApi.class);
    }

    @Override
    protected String getServerUrl() {
        return "http://geocode-maps.yandex.ru";
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        // This keeps whatever the parent builder has set and only swaps the HTTP client.
        return super.createRestAdapterBuilder().setClient(new TimeoutUrlConnectionClient());
    }
}
