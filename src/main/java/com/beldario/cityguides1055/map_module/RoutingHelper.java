/*
 * Holds the route's start and end points and drives the three routing buttons it is given. The
 * constructor attaches click listeners. Start and end taps open a three-way choice dialog whose
 * listeners either fill the coordinate fields directly or launch search or favourite screens that
 * reply through RoutingActivity.onActivityResult. Generate checks both points, then either returns
 * them as the result of a RoutingActivity or asks an EasyMapActivity to draw the route, depending
 * on the context. Car or foot mode is changed from outside through isByCar or setByCar.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.map_module.easymap.EasyMapActivity;

import java.math.BigDecimal;

public class RoutingHelper {


    final String LOG_TAG = "RoutingHelper";
    Button startPoint;
    Button endPoint;
    /**
     * All four coordinates stay 0 until a point is chosen, and clickAtGenerateButton rejects any
     * point with a 0 latitude or longitude.
     */
    double startLat = 0;
    double startLng = 0;
    double endLat = 0;
    double endLng = 0;
    MyLocationManager myLocationManager;
    MyPreferencesManager myPreferencesManager;
    /**
     * Cast to Activity by the choice listeners when search or favourites are picked.
     */
    Context context;
    EasyTracker easyTracker;
    Button generate;
    boolean isByCar;
    /**
     * The choice dialog shown last, shared by start and end; the choice listeners dismiss it after
     * a pick.
     */
    AlertDialog alertDialog;


    public RoutingHelper(
            Context curContext,
            EasyTracker easyTracker,
            MyPreferencesManager curPref,
            MyLocationManager curLocManager,
            boolean isByCar,
            Button startPoint,
            Button endPoint,
            Button generate) {
        context = curContext;
        this.easyTracker = easyTracker;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        myPreferencesManager = curPref;
        myLocationManager = curLocManager;
        this.isByCar = isByCar;
        this.generate = generate;
        setStartClickListener();
        setEndClickListener();
        setGenerateClickListener();
    }

    final void clickAtEndButton() {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        // Item order must match EndChoiceListener's branches: 0 my location, 1 search, 2
        // favourites.
        String[] choices = new String[3];
        choices[0] = context.getString(R.string.routing_my_location);
        choices[1] = context.getString(R.string.default_search);
        choices[2] = context.getString(R.string.default_favorite);
        // -1 preselects nothing, so every tap is a real choice.
        ad.setSingleChoiceItems(choices, -1, new EndChoiceListener(this));
        alertDialog = ad.show();
    }

    final void clickAtGenerateButton() {
        // Start is checked before end, so when both are missing only the From alert appears. Zero
        // in either coordinate counts as unset.
        if ((startLat != 0) && (startLng != 0)) {
            if ((endLat != 0) && (endLng != 0)) {
                String routingType = "";
                Intent data = new Intent();
                // Both points and routingType travel as extras when RoutingActivity returns its
                // result.
                data.putExtra("startLat", startLat);
                data.putExtra("startLng", startLng);
                data.putExtra("endLat", endLat);
                data.putExtra("endLng", endLng);
                if (isByCar) {
                    routingType = "car";
                    easyTracker.send(MapBuilder.createEvent("routing", "generate", "car", null).build());
                } else {
                    routingType = "foot";
                    easyTracker.send(MapBuilder.createEvent("routing", "generate", "foot", null).build());
                }
                data.putExtra("routingType", routingType);
                // Inside RoutingActivity the points go back to the opening screen and this one
                // finishes. Inside EasyMapActivity the route is drawn in place and its right
                // drawer closes. Any other context gets only the tracking event.
                if (context instanceof RoutingActivity) {
                    RoutingActivity curActivity = (RoutingActivity) context;
                    curActivity.setResult(Activity.RESULT_OK, data);
                    curActivity.finish();
                } else if (context instanceof EasyMapActivity) {
                    EasyMapActivity curActivity = (EasyMapActivity) context;
                    curActivity.generateRoute(routingType, startLat, startLng, endLat, endLng);
                    curActivity.mDrawer.closeDrawer(Gravity.RIGHT);
                }


            } else {
                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                // The message reads as the quoted To label, a dash, then the required-field text;
                // OK only closes the alert.
                ad.setMessage("\"" + context.getString(R.string.routing_to) + "\" - " + context.getString(R.string.field_is_required));
                ad.setPositiveButton(context.getString(R.string.default_ok), new ToMissingDialogListener(this));
                ad.show();
            }
        } else {
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setMessage("\"" + context.getString(R.string.routing_from) + "\" - " + context.getString(R.string.field_is_required));
            ad.setPositiveButton(context.getString(R.string.default_ok), new FromMissingDialogListener(this));
            ad.show();
        }
    }

    final void clickAtStartButton() {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        String[] choices = new String[3];
        choices[0] = context.getString(R.string.routing_my_location);
        choices[1] = context.getString(R.string.default_search);
        choices[2] = context.getString(R.string.default_favorite);
        // Same item order as the end dialog, matched by StartChoiceListener's branches.
        ad.setSingleChoiceItems(choices, -1, new StartChoiceListener(this));
        alertDialog = ad.show();
    }

    final double getLatitudeCenter() {
        double resultLatitude = 0;
        String centerLatitudeString = myPreferencesManager.loadStringPreferences("latitude_center");
        Log.d(LOG_TAG, "centerLatitudeString= " + centerLatitudeString);
        // An empty preference leaves 0, which a later generate treats as an unset point.
        if (!centerLatitudeString.equals("")) {
            resultLatitude = Double.valueOf(centerLatitudeString);
        }
        return resultLatitude;
    }

    final double getLongitudeCenter() {
        double resultLongitude = 0;
        String centerLongitudeString = myPreferencesManager.loadStringPreferences("longitude_center");
        Log.d(LOG_TAG, "centerLongitudeString= " + centerLongitudeString);
        if (!centerLongitudeString.equals("")) {
            resultLongitude = Double.valueOf(centerLongitudeString);
        }
        return resultLongitude;
    }

    final boolean isUserInMapLocation(Location currentLocation) {
        boolean result;
        // A null location never counts as inside the map.
        if (currentLocation == null) {
            result = false;
        } else {
            String leftBorder = myPreferencesManager.loadStringPreferences("map_border_left");
            String bottomBorder = myPreferencesManager.loadStringPreferences("map_border_bottom");
            String rightBorder = myPreferencesManager.loadStringPreferences("map_border_right");
            String topBorder = myPreferencesManager.loadStringPreferences("map_border_top");
            double rightDoubleValue = 0;
            double bottomDoubleValue = 0;
            double leftDoubleValue = 0;
            double topDoubleValue = 0;
            // Each border that is missing, empty or not a number stays 0.
            if ((leftBorder != null) && !(leftBorder.equals(""))) {
                try {
                    leftDoubleValue = Double.parseDouble(leftBorder);
                } catch (NumberFormatException e) {
                }
            }
            if ((bottomBorder != null) && !(bottomBorder.equals(""))) {
                try {
                    bottomDoubleValue = Double.parseDouble(bottomBorder);
                } catch (NumberFormatException e) {
                }
            }
            if ((rightBorder != null) && !(rightBorder.equals(""))) {
                try {
                    rightDoubleValue = Double.parseDouble(rightBorder);
                } catch (NumberFormatException e) {
                }
            }
            if ((topBorder != null) && !(topBorder.equals(""))) {
                try {
                    topDoubleValue = Double.parseDouble(topBorder);
                } catch (NumberFormatException e) {
                }
            }
            // The fix must lie strictly inside the box. With borders left 13.0, right 14.0, bottom
            // 52.0 and top 53.0, a fix at 52.5, 13.4 is inside, while one at latitude exactly 53.0
            // is not.
            result = (leftDoubleValue < currentLocation.getLongitude()) &&
                    (currentLocation.getLongitude() < rightDoubleValue) &&
                    (currentLocation.getLatitude() > bottomDoubleValue) &&
                    (currentLocation.getLatitude() < topDoubleValue);
        }
        return result;
    }

    final float round(double value, int param) {
        // Building from Double.toString rounds the printed decimal rather than the binary value.
        // With param 4, 52.123456 gives 52.1235 and 2.00005 rounds half up to 2.0001.
        BigDecimal bigDecimal = new BigDecimal(Double.toString(value));
        bigDecimal = bigDecimal.setScale(param, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }

    private void setEndClickListener() {
        endPoint.setOnClickListener(new EndClickListener(this));
    }

    private void setGenerateClickListener() {
        generate.setOnClickListener(new GenerateClickListener(this));
    }

    private void setStartClickListener() {
        startPoint.setOnClickListener(new StartClickListener(this));
    }

    // EasyMapActivity's car/foot icons set the mode here
    public void setByCar(boolean isByCar) {
        this.isByCar = isByCar;
    }

    public void setEndCoordinates(double resLatitude, double resLongitude) {
        endLat = resLatitude;
        endLng = resLongitude;
    }

    /**
     * Its fallback reads endLat and endLng, so setEndCoordinates must run first, as
     * onActivityResult does.
     */
    public void setEndName(String locationName) {
        if ((locationName != null) && (!locationName.equals(""))) {
            endPoint.setText(locationName);
        } else {
            // With no name the button shows rounded coordinates, e.g. 48.8566, 2.3522.
            endPoint.setText(round(endLat, 4) + ", " + round(endLng, 4));
        }
    }

    public void setStartCoordinates(double resLatitude, double resLongitude) {
        startLat = resLatitude;
        startLng = resLongitude;
    }

    /**
     * Its fallback reads startLat and startLng, so setStartCoordinates must run first, as
     * onActivityResult does.
     */
    public void setStartName(String locationName) {
        if ((locationName != null) && (!locationName.equals(""))) {
            startPoint.setText(locationName);
        } else {
            startPoint.setText(round(startLat, 4) + ", " + round(startLng, 4));
        }
    }
}
