/*
 * Turns a Yandex geocoder JSON reply into AddressItems by walking response, then
 * GeoObjectCollection, then featureMember. It makes one item for each entry that holds a
 * GeoObject, taking the geocoder text as the address and splitting Point.pos into longitude and
 * latitude. A reply missing any level of that path gives null, and an empty featureMember gives an
 * empty list. A syntax or member-type error outside the position parsing drops the whole list and
 * also gives null.
 */
package com.beldario.cityguides1055.network.address_search;

import android.util.Log;

import com.beldario.cityguides1055.map_module.search.AddressItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Reads a Yandex geocoder reply: response.GeoObjectCollection.featureMember[].GeoObject with
 * metaDataProperty.GeocoderMetaData.text and Point.pos ("longitude latitude"). Returns null when
 * the reply is not of that shape.
 */
public class YandexResultParser {

    final String LOG_TAG = "YandexResultParser";

    public ArrayList<AddressItem> parse(String response) {
        ArrayList<AddressItem> addressItems = null;
        try {
            JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
            // The same variable is narrowed one level at a time. An absent member makes
            // getAsJsonObject return null, which the next check stops at. A member of another type
            // throws ClassCastException, which the outer catch handles.
            jsonObject = jsonObject.getAsJsonObject("response");
            if (jsonObject != null) {
                jsonObject = jsonObject.getAsJsonObject("GeoObjectCollection");
                if (jsonObject != null) {
                    JsonArray jsonArray = jsonObject.getAsJsonArray("featureMember");
                    if (jsonArray != null) {
                        addressItems = new ArrayList<>();
                        for (JsonElement json : jsonArray) {
                            JsonObject geoObject = json.getAsJsonObject().getAsJsonObject("GeoObject");
                            // Entries without a GeoObject are skipped, so the list can be shorter
                            // than featureMember.
                            if (geoObject != null) {
                                AddressItem addressItem = new AddressItem();
                                //Get address text
                                JsonObject metaData = geoObject.getAsJsonObject("metaDataProperty");
                                if (metaData != null) {
                                    JsonObject geocoderMetaData = metaData.getAsJsonObject("GeocoderMetaData");
                                    if (geocoderMetaData != null && geocoderMetaData.has("text")) {
                                        addressItem.setAddress(geocoderMetaData.get("text").getAsString());
                                    }
                                }
                                //Get latitude and longitude; a part that fails to parse stays 0
                                JsonObject point = geoObject.getAsJsonObject("Point");
                                if (point != null && point.has("pos")) {
                                    // The split is on one or more spaces after trimming, so "
                                    // 27.56   53.9 " still gives exactly the two parts "27.56" and
                                    // "53.9".
                                    String[] pos = point.get("pos").getAsString().trim().split(" +");
                                    // Position errors are caught here, not by the outer catch, so
                                    // a bad pos costs only the coordinates and not the whole list.
                                    // If the longitude fails, the latitude is not read at all. A
                                    // pos holding one number sets the longitude only, because
                                    // pos[1] then throws.
                                    try {
                                        addressItem.setLongitude(Double.parseDouble(pos[0]));
                                        addressItem.setLatitude(Double.parseDouble(pos[1]));
                                    } catch (RuntimeException e) {
                                    }
                                }
                                // The item is added even when its address or position could not be
                                // read.
                                addressItems.add(addressItem);
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // not JSON, or a member of another type
            Log.d(LOG_TAG, "parse error " + e);
            // Items built before the failure are discarded together with the list.
            addressItems = null;
        }
        return addressItems;
    }
}
