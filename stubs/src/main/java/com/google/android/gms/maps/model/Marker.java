// Stand-in for the Google Maps API's Marker (not served on Maven Central): a marker on the plain map, with its position and icon.
package com.google.android.gms.maps.model;

public final class Marker {

    final LatLng position;
    BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.icon = options.icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
