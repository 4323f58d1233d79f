// Stand-in for the Google Maps API's MapsInitializer (not served on Maven Central): the plain map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
