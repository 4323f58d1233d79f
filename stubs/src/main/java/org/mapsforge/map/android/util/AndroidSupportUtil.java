// Stand-in for mapsforge 0.6.0's AndroidSupportUtil (module mapsforge-map-android-extras, not served on Maven Central):
// the two runtime-permission helpers the app calls.
package org.mapsforge.map.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class AndroidSupportUtil {

    private AndroidSupportUtil() {
    }

    /** True when the platform asks for permissions at run time and fine location is not granted yet. */
    public static boolean runtimePermissionRequiredForAccessFineLocation(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /** True when at least one result came back and every one of them is a grant. */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults == null || grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
