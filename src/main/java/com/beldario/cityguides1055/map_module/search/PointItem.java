/*
 * Plain holder for one search row: setters store each value as given and getters return it, with
 * no checks or conversions.
 */
package com.beldario.cityguides1055.map_module.search;

/**
 * One row of the easy map search (table easy_search): a marker, a category or an address.
 */
public class PointItem {

    String name;
    String address;
    /**
     * The server and map ids are kept as strings, so no parsing happens here.
     */
    String serverId;
    String mapId;
    /**
     * Latitude and longitude stay 0.0 until set, so an unset point reads the same as a point at
     * 0,0.
     */
    double latitude;
    double longitude;
    /**
     * Stays false unless setHistory(true) is called; its getter is getHistory, not isHistory.
     */
    boolean history;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean getHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }
}
