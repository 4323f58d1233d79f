/*
 * Lists the user's route days from RouteDb and lets a tap either open a day on a map or, when the
 * activity was started to pick a day, add a point to that day and return. Every onResume reloads
 * the list: getRouteNames fills routes, then setAdapter binds it. When there are no rows,
 * setAdapter shows either a download button or a create tip, depending on the is_have_guide
 * preference. A long press deletes a day's points and its row, then renumbers the remaining days.
 * The options menu leads to the download, upload and create flows.
 */
package com.beldario.cityguides1055.map_module.route;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.RouteDb;
import com.beldario.cityguides1055.database.RoutePointsDb;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.helper.SubActivity;

import java.util.HashMap;
import java.util.Locale;

public class RouteActivity extends SubActivity {

    /**
     * Columns read for each day; the click handlers read "id" and "name" from each row, so both
     * must stay in this list.
     */
    final String[] col = {
            "name",
            "type",
            "id"
    };

    ListView listView;

    /**
     * Rows from the last getRouteNames call, looked up by list position in the click handlers;
     * null before the first load, and left unchanged when the database is not open.
     */
    SparseArray<HashMap<String, String>> routes;

    final String LOG_TAG = "RouteActivity";

    /**
     * Filled in onCreate from Settings and used to filter rows by app_id when the schema version
     * is above 1.
     */
    String appId = "";

    @Override
    public void setActionBarTitle() {
        // When the intent carries a title extra nothing is done here; otherwise the routes string
        // is passed to the support action bar, if one exists.
        String extraTitle = getIntent().getStringExtra("title");
        if (extraTitle == null) {
            ActionBar actionbar = this.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle(getString(R.string.routes));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up days created, downloaded or deleted in the activities
        // started from this screen.
        updateAdapter();
    }

    /**
     * getRouteNames must run first, because setAdapter chooses its layout from the routes it
     * fills.
     */
    public void updateAdapter(){
        getRouteNames();
        setAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "loads", null).build());

        appId = new Settings().getAppId(this);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainGroup = inflater.inflate(R.layout.route, null, false);
        // The route layout is inserted at index 0 of mDrawer; the findViewById calls below and in
        // setAdapter find its views only after this.
        mDrawer.addView(mainGroup, 0);

        Intent intent = getIntent();
        // In pick mode server_id names the point to add; it is null if the caller omitted it.
        final boolean isSelectableAction = intent.getBooleanExtra("is_selectable_action", false);
        final String serverId = intent.getStringExtra("server_id");


        listView = (ListView)findViewById(R.id.route_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns the row at the tapped position; when there is none, the tap does
                // nothing.
                HashMap<String, String> selectedRoute = routes.get(position);
                if (selectedRoute != null) {
                    if (isSelectableAction) {
                        easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "add point to route", null).build());
                        // The point is saved to the chosen day's id before RESULT_OK is set and
                        // the activity finishes, so the caller sees the result only after the save
                        // call.
                        savePoint(serverId, selectedRoute.get("id"));
                        setResult(RESULT_OK);
                        finish();
                    }
                    else {
                        easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "open route", null).build());
                        Intent intent = new Intent(RouteActivity.this, RouteMapActivity.class);
                        // RouteMapActivity receives the day id under the "url" extra and the day
                        // name as "title".
                        intent.putExtra("url", selectedRoute.get("id"));
                        intent.putExtra("title", selectedRoute.get("name"));
                        startActivity(intent);
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> selectedRoute = routes.get(position);
                if (selectedRoute != null) {
                    final String dayId = selectedRoute.get("id");
                    showDeleteDayDialog(dayId);
                }
                // Returning true consumes the long press, so the item click handler does not also
                // fire.
                return true;
            }
        });

    }

    /**
     * Asks for confirmation; OK deletes the day, renumbers the rest and reloads the list, in that
     * order, so the list shows the new names. Cancel does nothing.
     */
    final void showDeleteDayDialog(final String dayId){
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(getString(R.string.default_delete)+"?");
        ad.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                deleteDay(dayId);
                refreshDaysNames();
                updateAdapter();
            }
        });
        ad.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {}
        });
        ad.show();
    }

    private void getRouteNames(){
        RouteDb routeDb = new RouteDb(this);

            if (routeDb.isOpen()) {
                // Schemas above version 1 have an app_id column; rows are limited to this app's id
                // or "0" and sorted by id. Older schemas read every row with the plain select.
                if (routeDb.getVersion() > 1){
                    routes = routeDb.select(col, "app_id=? OR app_id=?", new String[] {appId, "0"}, "id ASC");
                }
                else {
                    routes = routeDb.select(col);
                }

            }

        // Closed on both paths, whether or not the database opened.
        routeDb.close();
    }

    private void setAdapter(){
        Button downloadButton = (Button)findViewById(R.id.route_download);
        TextView textView = (TextView) findViewById(R.id.route_tip_text);
        Button createButton = (Button)findViewById(R.id.route_tip_create);
        // The create button is recolored and given its listener on every reload, even when its
        // layout ends up hidden.
        createButton.setBackgroundColor(new ThemeColorHelper(this).getTitleColor());
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.route_tip_layout);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editRoutePress();
            }
        });

        // With rows, the tip and the download button are hidden and a new RouteAdapter is bound.
        // With null or empty routes, the adapter is cleared and one of two empty states is shown.
        if (routes!= null && routes.size() > 0) {
            linearLayout.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            RouteAdapter adapter = new RouteAdapter(this, routes);
            listView.setAdapter(adapter);
        }
        else{
            listView.setAdapter(null);
            // A value of exactly 1 shows the download button; any other value shows the create tip
            // instead.
            if (myPreferencesManager.loadIntPreferences("is_have_guide") == 1) {
                linearLayout.setVisibility(View.GONE);
                downloadButton.setBackgroundColor(new ThemeColorHelper(this).getTitleColor());
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "download routes press", null).build());
                        Intent intent = new Intent(RouteActivity.this, DownloadRouteActivity.class);
                        startActivity(intent);
                    }
                });
            }
            else {
                downloadButton.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
                // The tip text is only provided for a Russian default locale; other languages get
                // an empty text.
                if (Locale.getDefault().getLanguage().equals("ru")){
                    String tip = "Здесь Вы можете создавать план осмотра достопримечательностей по дням. Нажмите 'Создать' и введите количество дней поездки, после этого Вы сможете добавлять достопримечательности к каждому дню. Скачайте офлайн карту, чтобы автоматически рассчиталось расстояние Вашего маршрута.";
                    textView.setText(tip);
                }
                else{
                    textView.setText("");
                }
            }
        }
    }

    final void editRoutePress(){
        // Honeycomb (API 11) and later use the ShowCreateRoutesDialog picker; older devices create
        // default days directly in this branch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            ShowCreateRoutesDialog showPickerDialog = new ShowCreateRoutesDialog(this);
            showPickerDialog.showPicker();
        }
        else{
            // Without the picker dialog, five default days are created when none exist yet
            RouteDb routeDb = new RouteDb(this);

            SparseArray<HashMap<String, String>> days;
            if (routeDb.getVersion() > 1) {
                days = routeDb.select(new String[]{"id"}, "app_id=?", new String[]{appId});
            }
            else {
                days= routeDb.select(new String[]{"id"});
            }
            // Days are created only when the query returned no rows: "Day 1" to "Day 5", type
            // user, with app_id added on schemas above version 1.
            if (days.size() == 0) {
                for (int i = 0; i < 5; i++){
                    ContentValues values = new ContentValues();
                    values.put("name", "Day "+(i+1));
                    values.put("type", "user");
                    if (routeDb.getVersion() > 1) {
                        values.put("app_id", appId);
                    }
                    routeDb.insert(values);
                }
            }
            routeDb.close();

            // Reloads the list so the new days appear right away.
            updateAdapter();
        }
    }

    /**
     * Renames this app's days, in id order, to consecutive numbers: after "Day 2" of three days
     * is deleted, the former "Day 3" becomes "Day 2".
     */
    final void refreshDaysNames(){
        RouteDb routeDb = new RouteDb(this);

        SparseArray<HashMap<String, String>> days = routeDb.select(new String[] {"id"}, "app_id=?", new String[] {appId}, "id ASC");
        for (int i=0; i<days.size(); i++){
            ContentValues values = new ContentValues();
            values.put("name", "Day "+(i+1));
            routeDb.update(values, "id=?", new String[] {days.get(i).get("id")});
        }

        routeDb.close();
    }

    /**
     * The day's points (map_id equal to the day id) are removed before the day row itself, so no
     * stored points refer to a removed day.
     */
    final void deleteDay (String dayId){

        RoutePointsDb routePointsDb = new RoutePointsDb(this);
        routePointsDb.delete("map_id=?", new String[] {dayId});
        routePointsDb.close();

        RouteDb routeDb = new RouteDb(this);
        routeDb.delete("id=?", new String[] {dayId});
        routeDb.close();
    }

    /**
     * dayId is passed unchanged to RoutePointSaveHelper as the target day id.
     */
    final void savePoint(String pointServerId, String dayId){
        new RoutePointSaveHelper(this).savePointByServerId(pointServerId, dayId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Uses the same preference as setAdapter, so the download entry appears only when the
        // empty list would also offer a download.
        if (myPreferencesManager.loadIntPreferences("is_have_guide") == 1) {
            this.getMenuInflater().inflate(R.menu.route_main, menu);
        }
        else{
            this.getMenuInflater().inflate(R.menu.route_main_no_download, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Download, upload, add and create return true here; route_add is consumed without doing
    	// anything.
    	switch (item.getItemId()) {
            case R.id.route_download:
                easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "action bar download routes press", null).build());
                Intent intentDownload = new Intent(this, DownloadRouteActivity.class);
                startActivity(intentDownload);
                break;
            case R.id.route_upload:
                easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "action bar upload routes press", null).build());
                Intent intentUpload = new Intent(this, UploadRouteActivity.class);
                startActivity(intentUpload);
                break;
            case R.id.route_add:
                break;
            case R.id.route_edit:
                easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "action bar create route press", null).build());
                editRoutePress();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
