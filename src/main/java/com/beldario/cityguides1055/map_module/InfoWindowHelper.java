/*
 * Builds one info panel pinned to the bottom of a map screen, picks its layout from the activity
 * subclass when constructed, and fills it for each selected point through one of three show
 * methods. The generic method binds title, coordinates, icon, favorite toggle and a routing
 * action. The favorite-route method binds Add and Cancel buttons that report a chosen point back
 * to the caller. The route method shares the stack and data fields with the reorder and delete
 * handlers; those handlers write each point's position back to RoutePointsDb as my_order and then
 * refresh the map markers. Routing goes from startMakeRoute through a switch to the offline map, a
 * graph load and a background wait, and ends in readyToRoute.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.maps.GoogleMap;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.database.RouteDb;
import com.beldario.cityguides1055.database.RoutePointsDb;
import com.beldario.cityguides1055.helper.Helper;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.map_module.contact_page.RouteContactActivity;
import com.beldario.cityguides1055.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides1055.map_module.route.AttractionsRouteMapActivity;
import com.beldario.cityguides1055.map_module.route.FavoriteRouteMapActivity;
import com.beldario.cityguides1055.map_module.route.RouteMapActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.mapsforge.map.android.view.MapView;

/**
 * Each instance inflates a single panel and reuses it for every point, so each show call rebinds
 * the views and replaces their listeners; any text a call does not set keeps its earlier value.
 */
public class InfoWindowHelper {

    final String LOG_TAG = "InfoWindowHelper";

    SuperMapActivity superMapActivity;
    public View infoWindow;
    /**
     * Route points as passed to showInfoWindowForRoute; getNewStack reads keys 0 to size-1, so the
     * keys are expected to run without gaps from zero.
     */
    private SparseArray<HashMap<String, String>> data;
    /**
     * Point ids in display order, where the array index becomes my_order in updateDbForNewOrder;
     * the up, down and delete handlers change this array before they persist it.
     */
    String stack[];
    MyLocationManager myLocationManager;

    /**
     * These stay zero until a location fix is read and then keep that fix between calls;
     * startMakeRoute treats zero in either one as having no position.
     */
    double myLatitude = 0;
    double myLongitude = 0;
    EasyTracker easyTracker;
    /**
     * The point last passed to a show method; startMakeRoute and the route handlers read this
     * field, so they see whichever point was bound most recently.
     */
    HashMap<String, String> item;

    /**
     * Adds the inflated panel to the given container full width at the bottom and leaves it
     * hidden.
     */
    public InfoWindowHelper(SuperMapActivity superMapActivity, RelativeLayout mapview_container, MyLocationManager myLocationManager) {
        this.superMapActivity = superMapActivity;
        this.myLocationManager = myLocationManager;
        LayoutInflater inflater = (LayoutInflater) this.superMapActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // RouteMapActivity gets the day-item layout, the favorite and attractions route screens
        // share one layout, and every other screen gets the generic layout; the view ids each show
        // method looks up exist only in its matching layout.
        if (this.superMapActivity instanceof RouteMapActivity) {
            this.infoWindow = inflater.inflate(R.layout.route_day_item_infowindow, null);
        } else if (this.superMapActivity instanceof FavoriteRouteMapActivity || this.superMapActivity instanceof AttractionsRouteMapActivity) {
            this.infoWindow = inflater.inflate(R.layout.favorite_route_infowindow, null);
        } else {
            this.infoWindow = inflater.inflate(R.layout.infowindow, null);
        }

        easyTracker = EasyTracker.getInstance(superMapActivity);

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // On EasyMapActivity, when ads are active and a banner unit preference is set, a 50dp
        // bottom margin is added, converted to pixels by Helper.
        if (this.superMapActivity instanceof EasyMapActivity) {
            String adMobOfUnit = this.superMapActivity.myPreferencesManager.loadStringPreferences("admob_number_banner");
            if (this.superMapActivity.isAdActive() && !adMobOfUnit.equals("")) {
                relativeParams.setMargins(0, 0, 0, (int) new Helper(superMapActivity).dipToPixel(50));
            }
        }

        mapview_container.addView(this.infoWindow, relativeParams);

        // The panel stays hidden until a show method calls restoreInfoWindow.
        this.infoWindow.setVisibility(View.GONE);
    }

    /**
     * Removes only the row with this id; it changes neither stack nor the my_order of other rows,
     * so the caller renumbers them afterwards.
     */
    final void deleteItem(String id) {
        RoutePointsDb routePointsDb = new RoutePointsDb(superMapActivity);
        routePointsDb.delete("id=?", new String[]{id});
        routePointsDb.closeDatabase();
    }

    /**
     * Rebuilds stack from data in key order, which discards any swaps made to the previous array.
     */
    final void getNewStack() {
        stack = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> item = data.get(i);
            Log.d(LOG_TAG, "stack= " + item.get("id"));
            Log.d(LOG_TAG, "my_order= " + item.get("my_order"));
            stack[i] = item.get("id");
        }
    }

    /**
     * getAllMarkers reloads the marker data first, then each map fragment that is present redraws
     * its markers; the Mapsforge fragment is refreshed only when mapView is a MapView.
     */
    private void refreshMaps(View mapView, GoogleMap googleMap) {
        superMapActivity.getAllMarkers();

        if (mapView != null && (mapView instanceof MapView) && superMapActivity.mapOsmForgeFragment != null) {
            superMapActivity.mapOsmForgeFragment.refreshAllMarkers();
        }

        if (googleMap != null && superMapActivity.myMapFragment != null) {
            superMapActivity.myMapFragment.refreshAllMarkers();
        }
    }

    /**
     * Example: on the online map the code selects the offline button, saves map type 2 and
     * replaces the fragment; on an offline map it replaces the fragment only when
     * checkOfflineMapTypeInMemory returns 1.
     */
    final void startMakeRoute(final MyPreferencesManager myPreferencesManager, String vehicle) {
        Log.d(LOG_TAG, "myLocationManager= " + myLocationManager);
        if (myLocationManager != null && myLocationManager.getLocation() != null) {
            Log.d(LOG_TAG, "myLocationManager.getLocation()= " + myLocationManager.getLocation());
            Log.d(LOG_TAG, "Получим текущие координаты");
            myLatitude = myLocationManager.getLocation().getLatitude();
            myLongitude = myLocationManager.getLocation().getLongitude();
        }
        // A route is attempted only with a nonzero fix; otherwise a toast reports that no position
        // was found.
        if (myLatitude != 0 && myLongitude != 0) {
            if (superMapActivity.mapTrigger.equals("online_map")) {
                superMapActivity.allocateOfflineMapButton();
                superMapActivity.mapTrigger = "offline_map";
                myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
                superMapActivity.replaceFragment();
            } else {
                if (superMapActivity.checkOfflineMapTypeInMemory() == 1) {
                    myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
                    superMapActivity.replaceFragment();
                }
            }

            // The graph is loaded for the chosen vehicle, "foot" or "car", before the wait starts.
            // Double.valueOf throws when the item has no latitude or longitude.
            if (superMapActivity.mapOsmForgeFragment != null) {
                superMapActivity.mapOsmForgeFragment.loadGraphStorage(vehicle);
                final double itemLatitude = Double.valueOf(item.get("latitude"));
                final double itemLongitude = Double.valueOf(item.get("longitude"));

                // Waits up to six seconds for the offline map to become ready, then builds the route
                final Thread thread = new Thread() {
                    int x = 0;

                    @Override
                    public void run() {
                        // Sleeps in one-second steps for at most six rounds, then calls
                        // readyToRoute whether or not isReady turned true. Example: if the map
                        // becomes ready after 2.5 seconds, x reaches 3 and routing starts after
                        // about 3 seconds. An interrupt is ignored and the loop goes on.
                        while (!superMapActivity.mapOsmForgeFragment.isReady() && x < 6) {
                            x++;
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            Log.d(LOG_TAG, "x= " + x);
                        }
                        superMapActivity.mapOsmForgeFragment.readyToRoute(myLatitude, myLongitude, itemLatitude, itemLongitude);
                    }
                };
                thread.start();
            }
        } else {
            Toast.makeText(superMapActivity, superMapActivity.getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes each stack index as my_order through one database connection. Example: stack [a, b,
     * c] stores a=0, b=1, c=2. The markers are then reloaded so they show the new order.
     */
    final void updateDbForNewOrder(View mapView, GoogleMap googleMap) {
        RoutePointsDb routePointsDb = new RoutePointsDb(superMapActivity);
        for (int i = 0; i < stack.length; i++) {
            ContentValues values = new ContentValues();
            values.put("my_order", i);
            Log.d(LOG_TAG, "new stack= " + stack[i]);
            routePointsDb.update(values, "id=?", new String[]{stack[i]});
        }
        routePointsDb.closeDatabase();
        refreshMaps(mapView, googleMap);
    }

    /**
     * Only hides the panel; its contents remain bound to the last point.
     */
    public void hideInfoWindow() {
        Log.d(LOG_TAG, "Info window status = " + infoWindow);
        if (infoWindow != null) {
            infoWindow.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the panel again with whatever it was last bound to.
     */
    public void restoreInfoWindow() {
        if (infoWindow != null) {
            infoWindow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used with the generic and favorite route layouts. The item parameter hides the field inside
     * the listeners, so they use the point passed to this call.
     */
    public void showInfoWindow(HashMap<String, String> item, View mapView, GoogleMap googleMap) {
        this.item = item;

        String serverId = this.item.get("server_id");

        restoreInfoWindow();

        // Sends an analytics event whose action is the app id and whose label is the point's
        // server id.
        GoogleAnalytics.getInstance(superMapActivity).getTracker("UA-00000000-0").send(MapBuilder.createEvent(
                "open infowindow",
                new Settings().getAppId(superMapActivity),
                serverId,
                null
        ).build());

        // The routing listener reads the offline map file name from these preferences when it is
        // clicked.
        final MyPreferencesManager manager = new MyPreferencesManager(superMapActivity);

        ImageView icon = (ImageView) infoWindow.findViewById(R.id.map_list_icon);

        LinearLayout control = (LinearLayout) infoWindow.findViewById(R.id.infowindow_control);

        RelativeLayout root = (RelativeLayout) infoWindow.findViewById(R.id.map_list_item_layout);
        // On FavoriteRouteMapActivity a tap returns the point's coordinates as floats, together
        // with its server id, as RESULT_OK and closes the screen; on other screens it opens the
        // point's contact page.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (superMapActivity instanceof FavoriteRouteMapActivity) {
                    Intent intent = new Intent();
                    intent.putExtra("latitude", Float.valueOf(item.get("latitude")));
                    intent.putExtra("longitude", Float.valueOf(item.get("longitude")));
                    intent.putExtra("search_server_id", item.get("server_id"));
                    superMapActivity.setResult(Activity.RESULT_OK, intent);
                    superMapActivity.finish();
                } else {
                    easyTracker.send(MapBuilder.createEvent("map", "info window", "open details press", null).build());
                    superMapActivity.openContactPageActivity(item);
                }
            }
        });

        TextView title = (TextView) infoWindow.findViewById(R.id.map_list_title);
        TextView address = (TextView) infoWindow.findViewById(R.id.map_list_address);
        LinearLayout favorite = (LinearLayout) infoWindow.findViewById(R.id.map_list_favorite);
        ImageView customMarker = (ImageView) infoWindow.findViewById(R.id.map_list_favorite_icon);
        LinearLayout routing = (LinearLayout) infoWindow.findViewById(R.id.map_list_routing);

        LinearLayout separator = (LinearLayout) infoWindow.findViewById(R.id.infowindow_separator);

        // The favorite route screen hides the control row and its separator, and every other
        // screen shows them again, because the panel is reused.
        if (superMapActivity instanceof FavoriteRouteMapActivity) {
            control.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        } else {
            control.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        }

        // FavoriteHelper sets the favorite marker icon for this server id and attaches the toggle
        // that updates both maps.
        FavoriteHelper fh = new FavoriteHelper(superMapActivity);
        fh.checkMarker(serverId, customMarker, null, null);

        fh.setFavoriteClickListener(favorite, item, mapView, googleMap);

        MapHelper mapHelper = new MapHelper();
        String typeName = mapHelper.getPointTypeByServerId(superMapActivity, serverId);
        TextView type = (TextView) infoWindow.findViewById(R.id.map_list_type);
        // Not every layout has map_list_type, so the type is set only when the view is found.
        if (type != null) {
            type.setText(typeName);
        }

        // The graph folder comes from offline_map_name with ".zip" removed. Example: "city.zip"
        // gives external storage/mobotex/city-gh/city-gh/. If that folder is missing, routing runs
        // by car without asking; otherwise a dialog offers foot or car.
        routing.setOnClickListener(new View.OnClickListener() {
            AlertDialog alertDialog;

            @Override
            public void onClick(View view) {

                easyTracker.send(MapBuilder.createEvent("map", "info window", "routing press", null).build());

                String fileName = manager.loadStringPreferences("offline_map_name");
                fileName = fileName.replaceAll(".zip", "");

                File ghFile = new File(Environment.getExternalStorageDirectory(), "/mobotex/" + fileName + "-gh/" + fileName + "-gh/");
                // берем имя активного файла
                if (!ghFile.exists()) {
                    startMakeRoute(manager, "car");
                } else {

                    String[] items = {superMapActivity.getString(R.string.default_by_foot), superMapActivity.getString(R.string.default_by_car)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(superMapActivity);
                    // With -1 nothing is preselected. Index 0 routes on foot and any other index
                    // routes by car; alertDialog is set by builder.show before a choice can be
                    // made, so the dialog can close itself.
                    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            Log.d(LOG_TAG, "i= " + i);

                            if (i == 0) {
                                startMakeRoute(manager, "foot");

                                alertDialog.dismiss();
                            } else {
                                startMakeRoute(manager, "car");

                                alertDialog.dismiss();
                            }
                        }
                    });
                    alertDialog = builder.show();
                }

            }
        });
        String iconUrl;
        iconUrl = this.item.get("icon_url");
        // An empty or missing icon URL falls back to the bundled no-image drawable.
        if (iconUrl != null && !iconUrl.equals("")) {
            Picasso.with(superMapActivity)
                    .load(this.item.get("icon_url"))
                    .into(icon);
        } else {
            Picasso.with(superMapActivity)
                    .load(R.drawable.ic_noimage_small)
                    .into(icon);
        }

        // The title is set only when a name exists; otherwise the reused panel keeps the previous
        // point's title.
        Object name = this.item.get("name");
        if (name != null) {
            title.setText(name.toString());
        }

        // Shows the raw latitude and longitude strings in the address field, so a missing value
        // appears as "null".
        String coordinates = String.valueOf(this.item.get("latitude")) + ", " + String.valueOf(this.item.get("longitude"));
        address.setText(coordinates);
    }

    /**
     * Colors both buttons with the theme color and checks whether the point already belongs to a
     * route. It takes map_id from the first RoutePointsDb row with this server id and looks up
     * that route's name in RouteDb; when a route is found, Add turns light gray and shows the
     * route name.
     */
    public void showInfoWindowForFavoriteRoute(HashMap<String, String> item) {
        this.item = item;
        restoreInfoWindow();

        int color = new ThemeColorHelper(superMapActivity).getThemeColor();

        easyTracker.send(MapBuilder.createEvent("map", "info window", "loads", null).build());

        ImageView icon = (ImageView) infoWindow.findViewById(R.id.favorite_route_infowindow_icon);
        TextView title = (TextView) infoWindow.findViewById(R.id.favorite_route_infowindow_title);
        TextView address = (TextView) infoWindow.findViewById(R.id.favorite_route_infowindow_address);
        TextView routeInfo = (TextView) infoWindow.findViewById(R.id.favorite_route_infowindow_routeinfo);

        Button add = (Button) infoWindow.findViewById(R.id.favorite_route_infowindow_add);
        add.setBackgroundColor(color);

        RoutePointsDb routePointsDb = new RoutePointsDb(superMapActivity);
        SparseArray<HashMap<String, String>> localData = routePointsDb.query(new String[]{"map_id"}, "server_id=?", new String[]{this.item.get("server_id")});
        routePointsDb.closeDatabase();
        RouteDb routeDb = new RouteDb(superMapActivity);

        if (localData.size() > 0) {
            SparseArray<HashMap<String, String>> routesList;
            // From database version 2 on, routes are also filtered by the current app id.
            if (routeDb.getVersion() > 1) {
                routesList = routeDb.query(new String[]{"name"}, "id"
                        + "=? AND app_id=?"
                        , new String[]{
                        localData.get(0).get("map_id"),
                        new Settings().getAppId(superMapActivity)
                });
            } else {
                routesList = routeDb.query(new String[]{"name"}, "id=?", new String[]{localData.get(0).get("map_id")});
            }
            Log.d(LOG_TAG, "routesList= " + routesList);
            if (routesList.size() > 0) {
                routeInfo.setText(routesList.get(0).get("name"));

                add.setBackgroundColor(Color.LTGRAY);
                add.setText(routesList.get(0).get("name"));
            }
        } else {
            routeInfo.setText("");
            add.setText(superMapActivity.getString(R.string.default_add));
        }
        routeDb.closeDatabase();

        // The route-point table is queried again when Add is tapped, so the choice reflects rows
        // added since the panel was bound. An unused point is returned to the caller as RESULT_OK
        // and the screen closes; a point already in use only shows a message.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before either branch, whether or not the point is returned.
                superMapActivity.saveMapTriggerForAddPointToRoute();
                RoutePointsDb routePointsDb = new RoutePointsDb(superMapActivity);
                SparseArray<HashMap<String, String>> localData = routePointsDb.query(new String[]{"id"}, "server_id=?", new String[]{item.get("server_id")});
                routePointsDb.closeDatabase();

                if (localData.size() == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("latitude", Float.valueOf(item.get("latitude")));
                    intent.putExtra("longitude", Float.valueOf(item.get("longitude")));
                    intent.putExtra("search_server_id", item.get("server_id"));
                    superMapActivity.setResult(Activity.RESULT_OK, intent);
                    superMapActivity.finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(superMapActivity);
                    builder.setMessage(superMapActivity.getString(R.string.point_already_added_to_route));
                    builder.setPositiveButton(superMapActivity.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            }
        });

        Button cancel = (Button) infoWindow.findViewById(R.id.favorite_route_infowindow_cancel);
        cancel.setBackgroundColor(color);
        // Closes the screen without setting a result here.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                superMapActivity.finish();
            }
        });

        String iconUrl;
        iconUrl = this.item.get("icon_url");
        if (iconUrl != null && !iconUrl.equals("")) {
            Picasso.with(superMapActivity)
                    .load(this.item.get("icon_url"))
                    .into(icon);
        } else {
            Picasso.with(superMapActivity)
                    .load(R.drawable.ic_noimage_small)
                    .into(icon);
        }

        Object name = this.item.get("name");
        if (name != null) {
            title.setText(name.toString());
        }

        String coordinates = String.valueOf(this.item.get("latitude")) + ", " + String.valueOf(this.item.get("longitude"));
        address.setText(coordinates);
    }

    /**
     * Used only on RouteMapActivity, because the reorder and delete handlers cast to it. Each
     * point's my_order must be a number from 0 to data.size()-1 that matches its index in stack.
     */
    public void showInfoWindowForRoute(HashMap<String, String> item, final View mapView, final GoogleMap googleMap, SparseArray<HashMap<String, String>> data) {

        this.item = item;
        this.data = data;

        getNewStack();
        restoreInfoWindow();

        // Integer.parseInt throws if my_order is missing or not numeric. The value is captured
        // once and reused by every handler bound below.
        final int order = Integer.parseInt(this.item.get("my_order"));

        LinearLayout from_to = (LinearLayout) infoWindow.findViewById(R.id.route_day_from_to);

        ImageView icon = (ImageView) infoWindow.findViewById(R.id.route_day_icon);
        String iconUrl;
        iconUrl = this.item.get("icon_url");
        if (iconUrl != null && !iconUrl.equals("")) {
            icon.setVisibility(View.VISIBLE);
            Picasso.with(superMapActivity)
                    .load(iconUrl)
                    .placeholder(R.drawable.ic_noimage_small)
                    .into(icon);
        } else {
            icon.setVisibility(View.GONE);
        }

        LinearLayout orderLayout = (LinearLayout) infoWindow.findViewById(R.id.route_day_order_main);

        ImageView up = (ImageView) infoWindow.findViewById(R.id.route_day_order_up);

        // Up is hidden for the first point and Down for the last. Example: with 4 points, order 0
        // hides Up and order 3 hides Down.
        if (order == 0) {
            up.setVisibility(View.INVISIBLE);
        } else {
            up.setVisibility(View.VISIBLE);
        }

        // Swaps this point with the one before it, then persists and recalculates distances.
        // Example: stack [a, b, c] with order 2 becomes [a, c, b], which stores c=1 and b=2.
        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (order > 0) {
                    String stackId;
                    stackId = stack[order - 1];
                    stack[order - 1] = stack[order];
                    stack[order] = stackId;

                    updateDbForNewOrder(mapView, googleMap);

                    ((RouteMapActivity) superMapActivity).calcDistanceBtwMarkers();
                }
            }
        });

        ImageView down = (ImageView) infoWindow.findViewById(R.id.route_day_order_down);

        if (order + 1 == this.data.size()) {
            down.setVisibility(View.INVISIBLE);
        } else {
            down.setVisibility(View.VISIBLE);
        }

        // Swaps with the following point; the bound on stack.length keeps order+1 inside the
        // array.
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (order + 1 < stack.length) {
                    String stackId;
                    stackId = stack[order + 1];
                    stack[order + 1] = stack[order];
                    stack[order] = stackId;

                    updateDbForNewOrder(mapView, googleMap);

                    ((RouteMapActivity) superMapActivity).calcDistanceBtwMarkers();
                }
            }
        });

        orderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(superMapActivity, RouteContactActivity.class);
                // Integer.valueOf throws NumberFormatException when the id is missing or not numeric.
                intent.putExtra("id", Integer.valueOf(InfoWindowHelper.this.item.get("id")));
                intent.putExtra("map_id", InfoWindowHelper.this.item.get("map_id"));
                superMapActivity.startActivity(intent);
            }
        });
        // A long press asks for confirmation. OK deletes the row and renumbers the remaining
        // points; Cancel only closes the dialog.
        orderLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                AlertDialog.Builder alert = new AlertDialog.Builder(superMapActivity);
                alert.setMessage(superMapActivity.getString(R.string.default_delete) + "?");

                alert.setPositiveButton(superMapActivity.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry is read before stack is replaced, so order still indexes the old array.
                        deleteItem(stack[order]);

                        // rebuild the route order without the deleted point
                        String[] newStack = new String[stack.length - 1];

                        // y counts the ids kept so far and is also the next free slot in newStack.
                        int y = 0;
                        for (int i = 0; i < stack.length; i++) {
                            String value = stack[i];
                            Log.d(LOG_TAG, "i= " + i);
                            Log.d(LOG_TAG, "value= " + value);
                            // Entries are matched by value, not position; when the value occurs once, y ends at
                            // length-1 and fills newStack exactly.
                            if (!value.equals(stack[order])) {
                                Log.d(LOG_TAG, "new i= " + i);
                                Log.d(LOG_TAG, "new value= " + value);
                                newStack[y] = value;
                                y++;
                            }
                        }

                        // Example: deleting b from [a, b, c] gives [a, c], which
                        // updateDbForNewOrder stores as a=0 and c=1.
                        stack = newStack;

                        updateDbForNewOrder(mapView, googleMap);
                        getNewStack();
                        ((RouteMapActivity) superMapActivity).calcDistanceBtwMarkers();
                    }
                });
                alert.setNegativeButton(superMapActivity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                alert.show();

                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        // my_order starts at zero, while the label shows the position starting at one.
        TextView my_order = (TextView) infoWindow.findViewById(R.id.route_day_order);
        my_order.setText("" + (order + 1));

        TextView name = (TextView) infoWindow.findViewById(R.id.route_day_name);
        name.setText(this.item.get("name"));

        // The from and to labels name this point and the next one. Example: order 2 shows 3 and 4.
        TextView from = (TextView) infoWindow.findViewById(R.id.route_day_from);
        from.setText("" + (order + 1));

        TextView to = (TextView) infoWindow.findViewById(R.id.route_day_to);
        to.setText("" + (order + 2));

        TextView distance = (TextView) infoWindow.findViewById(R.id.route_day_distance);

        // A missing or non-numeric distance throws inside parseDouble, is caught, and shows as 0.
        // With "#.##", 1234.567 is shown as 1234.57 and 12.0 as 12, using the locale's decimal
        // separator.
        double val = 0;
        try {
            val = Double.parseDouble(this.item.get("distance"));
        } catch (Exception e) {
        }
        DecimalFormat df = new DecimalFormat("#.##");

        String formattedDistance = df.format(val);

        // The last point has no following leg, so the from/to row is hidden and the distance text
        // is cleared.
        if (order + 1 < this.data.size()) {
            from_to.setVisibility(View.VISIBLE);
            distance.setText(formattedDistance + " m.");
        } else {
            from_to.setVisibility(View.GONE);
            distance.setText("");
        }
    }
}
