/*
 * Combines the fix last delivered to onLocationChanged with each provider's last known fix and
 * returns whichever is newest by timestamp. Each LocationManager call is wrapped so that a missing
 * provider or missing permission is logged and skipped rather than thrown. Updates are registered
 * with this object as the listener, so one removeUpdates call stops them for every provider.
 */
package com.beldario.cityguides1055.map_module;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Position of the device from the GPS and network providers. getLocation gives the newest fix
 * known (null when there is none); between startPeriodicUpdates and stopPeriodicUpdates (or
 * disconnectClient) the fixes are followed as they come.
 */
public class MyLocationManager implements LocationListener {

	final String LOG_TAG;
	/**
	 * Order matters only on ties: getLocation keeps a candidate unless a later one is strictly
	 * newer, so GPS wins over network at equal times.
	 */
	final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	LocationManager locationManager;
	/**
	 * Newest fix pushed to onLocationChanged; null until the first callback, and it is the
	 * starting candidate in getLocation.
	 */
	Location location;

	public MyLocationManager(Context context, String logTag) {
		LOG_TAG = (logTag != null) ? logTag : "MyLocationManager";
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLocation() {
		Location result = location;
		for (String provider : PROVIDERS) {
			try {
				Location last = locationManager.getLastKnownLocation(provider);
				// Example: stored fix at time 1000, GPS last known at 1000 and network at 1500.
				// GPS does not replace the stored fix because the times are equal, then network
				// replaces it, so the network fix is returned.
				if (last != null && (result == null || last.getTime() > result.getTime())) {
					result = last;
				}
			} catch (RuntimeException e) {
				// no such provider or no location permission
				Log.d(LOG_TAG, "getLastKnownLocation " + provider + ": " + e);
			}
		}
		return result;
	}

	public void startPeriodicUpdates() {
		for (String provider : PROVIDERS) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					// Asks for at most one fix every 10000 ms and only after 10 m of movement. A
					// provider that is disabled at this moment is not registered, and
					// onProviderEnabled does nothing, so it stays unregistered until this method
					// runs again.
					locationManager.requestLocationUpdates(provider, 10000, 10, this);
				}
			} catch (RuntimeException e) {
				Log.d(LOG_TAG, "requestLocationUpdates " + provider + ": " + e);
			}
		}
	}

	public void stopPeriodicUpdates() {
		try {
			// One call drops every registration made with this listener, both providers included.
			locationManager.removeUpdates(this);
		} catch (RuntimeException e) {
			Log.d(LOG_TAG, "removeUpdates: " + e);
		}
	}

	public void disconnectClient() {
		stopPeriodicUpdates();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Overwrites the previous fix without comparing times; getLocation still weighs it against
		// the providers' last known fixes.
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
