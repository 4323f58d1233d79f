/*
 * Hosts the offline route planner. It inflates the routing layout into the drawer and shows the
 * foot/car choice only when routing data for the saved offline map exists. It then hands the three
 * buttons to a RoutingHelper that owns the chosen points. Search and favourite screens launched by
 * the helper's choice listeners report back here, and onActivityResult passes their coordinates
 * and name to the helper. Location updates follow the lifecycle: they start in onResume, stop in
 * onPause and disconnect in onStop. With the backToMainMenu extra set, both Back and Up jump to
 * MainActivity.
 */
package com.beldario.cityguides1055.map_module;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.SubActivity;

import java.io.File;

public class RoutingActivity extends SubActivity {

    final String LOG_TAG = "RoutingActivity";

    RadioButton footRadio, carRadio;
    RoutingHelper routingHelper;
    MyLocationManager myLocationManager;
    MyPreferencesManager myPreferencesManager;
    EasyTracker easyTracker;
    /**
     * Read once from the launching intent; decides whether Back and Up go to MainActivity instead
     * of the default handling.
     */
    boolean isBackToMainMenu;
    TextView billingError;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // 464: start point chosen, 741: end point chosen
        if (requestCode == 464 && resultCode == RESULT_OK) {
            // A missing extra reads as 0, which clickAtGenerateButton treats as an unset point.
            double Latitude = data.getDoubleExtra("latitude", 0);
            double Longitude = data.getDoubleExtra("longitude", 0);
            String locationName = data.getStringExtra("name");
            routingHelper.setStartCoordinates(Latitude, Longitude);
            // An empty or missing name makes the helper label the button with the rounded
            // coordinates instead.
            routingHelper.setStartName(locationName);
        }
        if (requestCode == 741 && resultCode == RESULT_OK) {
            double Latitude = data.getDoubleExtra("latitude", 0);
            double Longitude = data.getDoubleExtra("longitude", 0);
            String locationName = data.getStringExtra("name");
            routingHelper.setEndCoordinates(Latitude, Longitude);
            routingHelper.setEndName(locationName);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.routing, null, false);
        // Index 0 puts the routing view first among the drawer's children.
        mDrawer.addView(view, 0);

        Intent intent = getIntent();
        isBackToMainMenu = intent.getBooleanExtra("backToMainMenu", false);
        easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("routing", "loads counter", "loads", null).build());

        billingError = (TextView) findViewById(R.id.routing_buy_error);

        myLocationManager = new MyLocationManager(this, LOG_TAG);
        TextView titleTextView = (TextView) findViewById(R.id.routing_title);
        // The title reads as the directions label, the offline label in brackets, then a colon.
        titleTextView.setText(getString(R.string.routing_get_directions) + " (" + getString(R.string.default_offline) + "):");
        ThemeColorHelper colorHelper = new ThemeColorHelper(this);
        int themeColorId = colorHelper.getThemeColor();
        LinearLayout radioBar = (LinearLayout) findViewById(R.id.routing_radioBar);

        myPreferencesManager = new MyPreferencesManager(this);
        String mapName = myPreferencesManager.loadStringPreferences("offline_map_name");
        // The map name without its zip ending names the routing folder checked below, e.g.
        // city.zip gives /mobotex/city-gh/city-gh/ under external storage.
        mapName = mapName.replaceAll(".zip", "");
        // the foot/car choice is only offered when the offline routing data is present
        File parentMapFile = new File(Environment.getExternalStorageDirectory(), "/mobotex/" + mapName + "-gh/" + mapName + "-gh/");
        if (parentMapFile.exists()) {
            radioBar.setVisibility(LinearLayout.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            radioBar.setVisibility(LinearLayout.INVISIBLE);
        }
        footRadio = (RadioButton) findViewById(R.id.routing_foot_radio);
        // Each radio's listener unchecks the other and updates the helper's mode. The helper is
        // only created at the end of this method, which is why those listeners test it for null.
        footRadio.setOnCheckedChangeListener(new FootCheckedListener(this));
        carRadio = (RadioButton) findViewById(R.id.routing_car_radio);
        carRadio.setOnCheckedChangeListener(new CarCheckedListener(this));

        Button startBtn = (Button) findViewById(R.id.routing_start_point);
        startBtn.setBackgroundColor(themeColorId);
        startBtn.setText(getString(R.string.routing_from));
        Button endBtn = (Button) findViewById(R.id.routing_end_point);
        endBtn.setText(getString(R.string.routing_to));
        endBtn.setBackgroundColor(themeColorId);
        Button generateBtn = (Button) findViewById(R.id.routing_generate_route);
        generateBtn.setText(getString(R.string.routing_get_directions));
        generateBtn.setBackgroundColor(themeColorId);
        // The mode starts from the checked radio; Car/FootCheckedListener keep it up to date.
        routingHelper = new RoutingHelper(this, easyTracker, myPreferencesManager, myLocationManager, carRadio.isChecked(), startBtn, endBtn, generateBtn);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Only the first event of a press is handled, so holding Back does not launch MainActivity
        // again and again.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0 && isBackToMainMenu) {
            Intent goToMainIntent = new Intent(RoutingActivity.this, MainActivity.class);
            // CLEAR_TOP returns to an existing MainActivity in the task and removes the activities
            // above it, this one included.
            goToMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goToMainIntent);
            result = true;

        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultBoolean;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up mirrors Back: with the flag set it goes to MainActivity, otherwise the
                // superclass decides.
                if (isBackToMainMenu) {
                    Intent goToMainIntent = new Intent(RoutingActivity.this, MainActivity.class);
                    goToMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(goToMainIntent);
                    resultBoolean = true;
                } else {
                    resultBoolean = super.onOptionsItemSelected(item);
                }
                break;
            default:
                resultBoolean = super.onOptionsItemSelected(item);
                break;
        }
        return resultBoolean;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");
        if (myLocationManager != null) {
            // Paired with onResume, which restarts the updates when the screen comes back.
            myLocationManager.stopPeriodicUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (myLocationManager != null) {
            myLocationManager.startPeriodicUpdates();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (myLocationManager != null) {
            // In the Android lifecycle onStop follows onPause, so periodic updates are already
            // stopped when the client is disconnected.
            myLocationManager.disconnectClient();
        }
    }

    @Override
    public void setActionBarTitle() {

        // A title passed by the caller wins; the default directions title is set only when the
        // intent carries none.
        if (getIntent().getStringExtra("title") == null) {
            ActionBar mActionBar = getSupportActionBar();
            if (mActionBar != null) {
                mActionBar.setTitle(getString(R.string.routing_get_directions));
            }
        }
    }
}
