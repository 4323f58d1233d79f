// Stand-in for Google Analytics v3's Tracker (not served on Maven Central): accepts the hits and logs them.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {

    final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.d("Analytics", trackingId + " " + params);
    }
}
