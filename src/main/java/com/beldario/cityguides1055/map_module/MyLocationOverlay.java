/*
 * Draws the device position on a mapsforge map as a marker with a translucent circle sized to the
 * reported accuracy. enableMyLocation checks the fine location runtime permission and requests it
 * when needed. It then subscribes this layer to every enabled GPS or network provider. Each fix
 * moves the marker and circle, may recenter the map, and requests a redraw. Drawing happens only
 * while updates are active, and disableMyLocation unsubscribes. Most methods synchronize on the
 * instance, so fixes, drawing and the flags see consistent state.
 */
package com.beldario.cityguides1055.map_module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidSupportUtil;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.MapViewPosition;

/**
 * A very simple Overlay implementation to display a geographical position by marker with a circle to indicate possible accuracy.
 */
public class MyLocationOverlay extends Layer implements LocationListener, ActivityCompat.OnRequestPermissionsResultCallback{
    private static final GraphicFactory GRAPHIC_FACTORY = AndroidGraphicFactory.INSTANCE;
    /**
     * Creates a default Paint object for the accuracy circle
     * @return Paint object
     */
    private static Paint getDefaultCircleFill() {
        // Alpha 48 of 255 on pure blue keeps the fill mostly transparent; the outline uses alpha
        // 160 with width 2.
        return getPaint(GRAPHIC_FACTORY.createColor(48, 0, 0, 255), 0, Style.FILL);
    }

    /**
     * Creates a default Paint object for the accuracy circle outline
     * @return Paint object
     */
    private static Paint getDefaultCircleStroke() {
        return getPaint(GRAPHIC_FACTORY.createColor(160, 0, 0, 255), 2, Style.STROKE);
    }

    private static Paint getPaint(int colour, int strokeWidth, Style style) {
        Paint paint = GRAPHIC_FACTORY.createPaint();
        paint.setColor(colour);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }


    public static LatLong locationToLatLong(Location location) {
        return new LatLong(location.getLatitude(), location.getLongitude(), true);
    }

    private final Activity activity;
    /**
     * Set by enableMyLocation and cleared once the next fix has centered the map.
     */
    private boolean centerAtNextFix;
    private final Circle circle;
    /**
     * When true, every fix recenters the map, not only the first.
     */
    private boolean snapToLocationEnabled;
    private final Marker marker;
    /**
     * True only while updates are registered with at least one provider; draw checks it.
     */
    private boolean myLocationEnabled;
    private final LocationManager locationManager;
    private final MapViewPosition mapViewPosition;
    private Location lastLocation;

    private final byte PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 10;
    /**
     * Zero time and distance thresholds ask providers for updates as often as they produce them.
     */
    private float minDistance = 0;
    private long minTime = 0;

    public MyLocationOverlay(Activity activity, MapViewPosition mapViewPosition, Bitmap bitmap) {
        this(activity, mapViewPosition, bitmap, getDefaultCircleFill(), getDefaultCircleStroke());
    }

    public MyLocationOverlay(Activity activity, MapViewPosition mapViewPosition, Bitmap bitmap, Paint circleFill, Paint circleStroke) {
        super();
        this.activity = activity;
        this.mapViewPosition = mapViewPosition;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        this.marker = new Marker(null, bitmap, 0, 0);
        this.circle = new Circle(null, 0, circleFill, circleStroke);
    }

    private synchronized void enableBestAvailableProvider() {
        // When no runtime permission is pending, providers are registered at once. Otherwise the
        // permission is requested and registration waits for onRequestPermissionsResult.
        if (!AndroidSupportUtil.runtimePermissionRequiredForAccessFineLocation(activity)) {
            enableBestAvailableProviderPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    private void enableBestAvailableProviderPermissionGranted() {
        // Unregistering first starts each call from an empty set of providers, and the marker and
        // circle get this layer's display model before they draw.
        disableMyLocation();
        this.circle.setDisplayModel(this.displayModel);
        this.marker.setDisplayModel(this.displayModel);
        boolean bestAvailableProviderFound = false;
        // Every enabled GPS or network provider is registered, not only one. Other providers are
        // skipped, and if none qualify myLocationEnabled ends false.
        for (String provider : this.locationManager.getProviders(true)) {
            if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                // Without either location permission this returns before updating
                // myLocationEnabled, which disableMyLocation has already set to false.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    return;
                this.locationManager.requestLocationUpdates(provider, this.minTime, this.minDistance, this);
                bestAvailableProviderFound = true;
            }
        }
        this.myLocationEnabled = bestAvailableProviderFound;
    }

    public synchronized void disableMyLocation() {
        // Acts only while enabled, so repeated calls do nothing. A RuntimeException from
        // removeUpdates is swallowed after the flag is already cleared.
        if (this.myLocationEnabled) {
            this.myLocationEnabled = false;
            try {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    this.locationManager.removeUpdates(this);
            } catch(RuntimeException exRO) {
                // ignored: updates could not be removed
            }
        }
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        if (this.myLocationEnabled) {
            this.circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
            this.marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        }
    }

    public synchronized void enableMyLocation(boolean center) {
        enableBestAvailableProvider();
        // The flag is set while the lock is still held, so a fix handled in the synchronized block
        // of onLocationChanged sees it.
        this.centerAtNextFix = center;
    }

    public synchronized Location getLastLocation() {
        return this.lastLocation;
    }

    @Override
    public void onDestroy() {
        this.marker.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (this) {
            this.lastLocation = location;

            LatLong latLong = locationToLatLong(location);
            this.marker.setLatLong(latLong);
            this.circle.setLatLong(latLong);
            // An accuracy of 0 means none was reported, so a fixed 40 m radius is drawn; an
            // accuracy of 25 gives a 25 m circle.
            if (location.getAccuracy() != 0) {
                this.circle.setRadius(location.getAccuracy());
            } else {
                this.circle.setRadius(40);
            }
            // The one-shot centerAtNextFix is cleared here, while snapToLocationEnabled keeps
            // centering on every fix.
            if (this.centerAtNextFix || this.snapToLocationEnabled) {
                this.centerAtNextFix = false;
                this.mapViewPosition.setCenter(latLong);
            }
            requestRedraw();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Any provider change reruns provider selection, which unregisters and then registers
        // against the providers enabled now.
        enableBestAvailableProvider();
    }

    @Override
    public void onProviderEnabled(String provider) {
        enableBestAvailableProvider();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions,  int[] grantResults) {
        // Android delivers this callback to the activity, so it reaches this layer only when
        // forwarded. Providers are registered only for request code 10 with all requested grants
        // given.
        if (PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION == requestCode && AndroidSupportUtil.verifyPermissions(grantResults)) {
            enableBestAvailableProviderPermissionGranted();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public synchronized void setSnapToLocationEnabled(boolean snapToLocationEnabled) {
        this.snapToLocationEnabled = snapToLocationEnabled;
    }
}
