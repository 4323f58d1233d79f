/*
 * Turns a Bing locations reply into AddressItems. It makes one item per entry of the first
 * resource set, in reply order, with the formatted address or else the name, and both coordinates
 * when exactly two are given. A reply without resourceSets, with an empty resourceSets or without
 * resources gives null. An empty resources array gives an empty list. A syntax or member-type
 * error anywhere discards the whole list and also gives null.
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
 * Reads a Bing Maps locations reply: resourceSets[0].resources[] with address.formattedAddress (or
 * name) and point.coordinates [latitude, longitude]. Returns null when the reply is not of that
 * shape.
 */
public class BingResultParser {

    final String LOG_TAG = "BingResultParser";

    public ArrayList<AddressItem> parse(String response) {
        ArrayList<AddressItem> addressItems = null;
        try {
            JsonArray resourceSets = new JsonParser().parse(response).getAsJsonObject().getAsJsonArray("resourceSets");
            // Only the first resource set is read, and any later sets are ignored.
            if (resourceSets != null && resourceSets.size() > 0) {
                JsonArray resources = resourceSets.get(0).getAsJsonObject().getAsJsonArray("resources");
                if (resources != null) {
                    addressItems = new ArrayList<>();
                    for (JsonElement json : resources) {
                        JsonObject resource = json.getAsJsonObject();
                        AddressItem addressItem = new AddressItem();
                        JsonObject address = resource.getAsJsonObject("address");
                        // An entry with neither field gets no address set on its item.
                        if (address != null && address.has("formattedAddress")) {
                            addressItem.setAddress(address.get("formattedAddress").getAsString());
                        } else if (resource.has("name")) {
                            addressItem.setAddress(resource.get("name").getAsString());
                        }
                        JsonObject point = resource.getAsJsonObject("point");
                        if (point != null) {
                            JsonArray coordinates = point.getAsJsonArray("coordinates");
                            // The order is latitude first, so [53.9, 27.56] gives latitude 53.9
                            // and longitude 27.56. Any other length leaves both unset.
                            if (coordinates != null && coordinates.size() == 2) {
                                addressItem.setLatitude(coordinates.get(0).getAsDouble());
                                addressItem.setLongitude(coordinates.get(1).getAsDouble());
                            }
                        }
                        // An item is added even when it received neither an address nor
                        // coordinates.
                        addressItems.add(addressItem);
                    }
                }
            }
        } catch (RuntimeException e) {
            // not JSON, or a member of another type
            Log.d(LOG_TAG, "parse error " + e);
            // Items built before the failure are dropped, so a caller never receives a partial
            // list.
            addressItems = null;
        }
        return addressItems;
    }
}
