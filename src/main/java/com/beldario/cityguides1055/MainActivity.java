package com.beldario.cityguides1055;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.beldario.cityguides1055.database.MainMenuDb;
import com.beldario.cityguides1055.helper.IntentChooser;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.helper.SubActivity;
import com.beldario.cityguides1055.start.PopUpActivity;
import com.beldario.cityguides1055.start.TouristOrResidentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Main screen: the buttons of table main_menu in a grid and the left drawer of table left_menu
 * (SubActivity). Each button opens its screen through IntentChooser.
 */
public class MainActivity extends SubActivity {
    final String logTag = "MainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.main_activity, null, false);
        mDrawer.addView(view, 0);

        MainMenuDb mainMenuDb = new MainMenuDb(this, new Settings().getDbFileName(this));
        SparseArray<HashMap<String, String>> items = mainMenuDb.query(
                new String[]{"title", "type", "url", "icon_url", "button_id"}, "buttons_order ASC");
        mainMenuDb.closeDatabase();
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < items.size(); i++) {
            rows.add(items.get(i));
        }

        final ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        SimpleAdapter adapter = new SimpleAdapter(this, rows, R.layout.main_menu_item,
                new String[]{"title", "icon_url"},
                new int[]{R.id.main_menu_item_title, R.id.main_menu_item_icon});
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String text) {
                if (view instanceof ImageView) {
                    imageLoader.displayImage(text, (ImageView) view);
                    return true;
                }
                return false;
            }
        });

        GridView grid = (GridView) findViewById(R.id.main_activity_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> item = (Map<String, String>) parent.getItemAtPosition(position);
                String type = item.get("type");
                // a map button opens its map by button_id, as the search lists open main_menu maps
                new IntentChooser(MainActivity.this, type,
                        "map".equals(type) ? item.get("button_id") : item.get("url"), item.get("title"));
            }
        });

        // only on a launch, not when a screen returns here through FLAG_ACTIVITY_CLEAR_TOP
        if (savedInstanceState == null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            if (!myPreferencesManager.loadBooleanPreferences("is_invitation_set")) {
                startActivity(new Intent(this, TouristOrResidentActivity.class));
            } else if (!myPreferencesManager.loadBooleanPreferences(PopUpActivity.DONT_SHOW_KEY)) {
                startActivity(new Intent(this, PopUpActivity.class));
            }
            showUpdateDialog();
        }
    }

    /**
     * StartActivity passes update_url and account_version when the server names a newer version;
     * the version is stored once the user goes to the update, so the prompt stops.
     */
    private void showUpdateDialog() {
        final String updateUrl = getIntent().getStringExtra("update_url");
        final int accountVersion = getIntent().getIntExtra("account_version", 0);
        if (updateUrl == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.main_update_available));
        builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                myPreferencesManager.saveIntPreferences("account_version", accountVersion);
                new IntentChooser(MainActivity.this, "link", updateUrl, null);
            }
        });
        builder.setNegativeButton(getString(R.string.default_cancel), null);
        builder.show();
    }

    /**
     * Callback of MyTaskGet type "WeatherWidget". The code names no weather address, so nothing
     * requests it and there is nothing to show.
     */
    public void loadWeather(Object result) {
        Log.d(logTag, "loadWeather " + result);
    }
}
