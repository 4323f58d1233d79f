/*
 * Wraps one geocoder call as a RoboSpice request. The constructor keeps the text, map centre and
 * language, and loadDataFromNetwork sends them through YandexApi, asking for JSON.
 */
package com.beldario.cityguides1055.network.address_search;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import retrofit.client.Response;

/**
 * Geocodes a text near the map centre: at most 2 results within 5 degrees.
 */
public class YandexSearchRequest extends RetrofitSpiceRequest<Response, AddressYandexSearchService.YandexApi> {

    String query;
    /**
     * Both coordinates stay text and are joined unchanged into ll. For example, latitude "53.9"
     * and longitude "27.56" become "27.56,53.9".
     */
    String centerLatitude;
    String centerLongitude;
    String lang;

    public YandexSearchRequest(String query, String centerLatitude, String centerLongitude, String lang) {
        super(Response.class, AddressYandexSearchService.YandexApi.class);
        this.query = query;
        this.centerLatitude = centerLatitude;
        this.centerLongitude = centerLongitude;
        this.lang = lang;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        // Yandex takes the centre as longitude,latitude
        return getService().search(query, "json", centerLongitude + "," + centerLatitude, "5,5", lang, 2);
    }
}
