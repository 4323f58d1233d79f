package com.beldario.cityguides1055.helper;

/**
 * A map point: latitude and longitude in degrees, and altitude, which callers use as the zoom
 * level of the map.
 */
public class GeoPoint {

	double latitude;
	double longitude;
	int altitude;

	public GeoPoint(double latitude, double longitude, int altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getAltitude() {
		return altitude;
	}
}
