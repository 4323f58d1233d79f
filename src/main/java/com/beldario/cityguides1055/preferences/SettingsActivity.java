/*
 * Builds the settings screen inside the drawer: offline vector and mbtiles map downloads, online
 * map type, a traffic toggle, a database refresh and links to map and notification settings.
 * Download state comes from preferences (file name, URL, expected size in bytes) and from files under
 * external storage's mobotex folder. Each DownloadButton switches between the "startDownload",
 * "cancel" and "delete" types. All downloads go through one DownloadHelper, with slot 0 for the
 * vector map and slot 1 for mbtiles, and one progress thread per slot drives the matching
 * ProgressBar and button. onCreate must run first, because it loads the names and views that the
 * start and update methods read.
 */
package com.beldario.cityguides1055.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.DownloadHelper;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.helper.SubActivity;
import com.beldario.cityguides1055.invitation.NotificationSettingsActivity;
import com.beldario.cityguides1055.map_module.MapForgeDownloadReceiver;
import com.beldario.cityguides1055.map_module.MapSettingsActivity;
import com.beldario.cityguides1055.menu.DownloadButton;
import com.beldario.cityguides1055.start.StartActivity;

import java.io.File;
import java.text.DecimalFormat;

public class SettingsActivity extends SubActivity {

    final String tag = "SettingsActivity";

    String mapUrl, mapFileName, mbtilesFileName, mbtilesUrl;

    /**
     * The threads returned by showProgress are kept so that onResume starts a new progress thread
     * only when the previous one has ended.
     */
    public DownloadButton vectorButton;
    ProgressBar vectorLoader;
    Thread vectorThread;

    DownloadButton mbtilesButton;
    ProgressBar mbtilesLoader;
    Thread mbtilesThread;

    /**
     * Registered in startVectorDownload for DownloadManager completion and notification-click
     * broadcasts.
     */
    MapForgeDownloadReceiver receiver;

    /**
     * Registered while the screen shows: when UnZipService has unpacked the map, the button shows
     * it installed.
     */
    final BroadcastReceiver unzipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateVectorButton();
        }
    };

    MyPreferencesManager preferencesManager;
    public DownloadHelper downloadHelper;
    EasyTracker analytics;

    /**
     * The receiver is registered before the download begins, so a completion broadcast cannot
     * arrive before anyone is listening. The archive is requested as mapFileName plus ".zip",
     * because onCreate stripped that extension from the name.
     */
    public void startVectorDownload() {
        receiver = new MapForgeDownloadReceiver(this, downloadHelper, mapFileName);

        IntentFilter filter = new IntentFilter();
        filter.addAction(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(android.app.DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(receiver, filter);

        // Размер файла в байта
        float fileSize = getVectorFileSize();

        // Slot 0 is the vector slot. fileSize is 0 when the size preference is missing or does not
        // parse.
        downloadHelper.beginDownload(fileSize, mapUrl, mapFileName + ".zip", 0, true);

        vectorThread = downloadHelper.showProgress(vectorLoader, null, vectorButton, 0);
        vectorButton.setType("cancel", 0);
    }

    /**
     * Runs the same sequence on slot 1, but registers no receiver and uses the file name as it is,
     * without adding ".zip".
     */
    public void startMbtilesDownload() {
        long fileSize = getMbtilesFileSize();
        downloadHelper.beginDownload(fileSize, mbtilesUrl, mbtilesFileName, 1, true);
        mbtilesThread = downloadHelper.showProgress(mbtilesLoader, null, mbtilesButton, 1);
        mbtilesButton.setType("cancel", 0);
    }

    private File getVectorMapFile() {
        // For mapFileName "moscow" this resolves to <external
        // storage>/mobotex/moscow-gh/moscow.map.
        return new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mapFileName + "-gh/", mapFileName + ".map");
    }

    public void updateVectorButton() {
        // При старте настроек проверяем наличия файла
        File file = getVectorMapFile();
        Log.d(tag, "file.exists()= " + file.exists());
        Log.d(tag, "mapFileName= " + mapFileName);

        // The empty-name check keeps a stray "/mobotex/-gh/.map" from counting as a downloaded
        // map.
        if (file.exists() && !mapFileName.equals("")) {
            vectorButton.setType("delete", 0);
            vectorLoader.setProgress(100);
        } else {
            vectorButton.setType("startDownload", 0);
            vectorLoader.setProgress(0);
        }

        // The vector listener gets the containing "-gh" folder, while the mbtiles listener gets
        // the file itself.
        File path = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mapFileName + "-gh/");
        vectorButton.setupClickListener(this, this, path, analytics, true);
    }

    public void updateMbtilesButton() {
        // При старте настроек проверяем наличия файла
        File file = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mbtilesFileName);

        Log.d(tag, "Пусть к карте: " + Environment.getExternalStorageDirectory());
        Log.d(tag, "Размер файла= " + file.length());

        // A file counts as complete only when its length equals the stored size. A partial file,
        // or a missing size preference (which gives 0), leaves the button on "startDownload".
        if (file.exists() && file.length() == getMbtilesFileSize()) {
            mbtilesButton.setType("delete", 0);
            mbtilesLoader.setProgress(100);
        } else {
            mbtilesButton.setType("startDownload", 0);
            mbtilesLoader.setProgress(0);
        }

        mbtilesButton.setupClickListener(this, this, file, analytics, false);

    }

    private long getMbtilesFileSize() {
        // Размер файла в байта
        String pref_offline_map_file_size = preferencesManager
                .loadStringPreferences("offline_map_file_size_mbtiles");
        // Размер файла в байта
        long fileSize = 0;
        // A null or empty preference returns 0. A value Long cannot parse, such as "1.5e6", is
        // dropped by the empty catch and also returns 0.
        if (pref_offline_map_file_size != null
                && !pref_offline_map_file_size.equals("")) {
            try {
                fileSize = Long.valueOf(pref_offline_map_file_size);
            } catch (NumberFormatException e) { }
        }
        return fileSize;
    }

    /**
     * Parsed as a float, so unlike the mbtiles size it accepts decimal or exponent strings. The
     * same fallback to 0 applies.
     */
    private float getVectorFileSize() {
        // Размер файла в байта
        String pref_offline_map_file_size = preferencesManager
                .loadStringPreferences("offline_map_file_size_v2");
        // Размер файла в байта
        float fileSize = 0;
        if (pref_offline_map_file_size != null
                && !pref_offline_map_file_size.equals("")) {
            try {
                fileSize = Float.parseFloat(pref_offline_map_file_size);
            } catch (NumberFormatException e) { }
        }
        return fileSize;
    }

    private String formatVectorSize() {
        float mSize = getVectorFileSize();
        DecimalFormat megaByteFormat = new DecimalFormat("#.##");
        // Divides by 2^20 to turn bytes into megabytes. For example, 15990000 bytes becomes
        // 15.249..., which "#.##" prints as "15.25".
        mSize /= 1048576; // 1Mb

        return megaByteFormat.format(mSize);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.settings, null, false);
        // The inflated layout goes in as the first child of mDrawer, so the findViewById calls
        // below can find its views.
        mDrawer.addView(contentView, 0);
        preferencesManager = new MyPreferencesManager(this);
        analytics = EasyTracker.getInstance(this);

        // Загружаем информацию для скачивания из настроек
        downloadHelper = new DownloadHelper(this);
        mapFileName = preferencesManager
                .loadStringPreferences("offline_map_name");
        // Убираем расширение .zip из имени файла
        mapFileName = mapFileName.replaceAll(".zip", "");

        // Ссылка для скачивания
        mapUrl = preferencesManager.loadStringPreferences("offline_map_url");
        // Example: "moscow.zip" becomes "moscow-v2.zip". replace is literal and changes every
        // occurrence.
        mapUrl = mapUrl.replace(".zip", "-v2.zip");

        vectorButton = (DownloadButton) findViewById(R.id.settings_vector_button);
        vectorLoader = (ProgressBar) findViewById(R.id.settings_vector_loader);

        TextView size = (TextView) findViewById(R.id.setting_vector_map_size);
        size.setText(getString(R.string.map_type_map_size) + ": " + formatVectorSize() + " Mb");

        TextView path = (TextView) findViewById(R.id.setting_vector_map_path);
        path.setText(Environment.getExternalStorageDirectory() + "/mobotex/");

        // Needs vectorButton, vectorLoader and mapFileName, which is why it comes after all three
        // are set.
        updateVectorButton();

        Spinner onlineMapType = (Spinner) findViewById(R.id.settings_online_type);

        // The order must stay as it is: the saved "map_type_online" value is the spinner position,
        // so 0 is normal, 1 hybrid, 2 satellite and 3 terrain.
        String[] typeItems = new String[]{this.getString(R.string.map_type_normal),
                this.getString(R.string.map_type_hybrid),
                this.getString(R.string.map_type_satellite),
                this.getString(R.string.map_type_terrain)};

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_layout, typeItems);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        onlineMapType.setAdapter(typeAdapter);

        onlineMapType.setSelection(preferencesManager.loadIntPreferences("map_type_online"));
        onlineMapType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                    View selectedItemView, int position, long id) {
                preferencesManager.saveIntPreferences("map_type_online", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        CheckBox trafficShow = (CheckBox) findViewById(R.id.settings_online_traffic);

        // Stored as an int flag, so any nonzero value shows the box checked. The listener only
        // ever writes 0 or 1.
        if (preferencesManager.loadIntPreferences("map_is_traffic_on") == 0)
            trafficShow.setChecked(false);
        else
            trafficShow.setChecked(true);
        trafficShow.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked)
                    preferencesManager.saveIntPreferences("map_is_traffic_on", 1);
                else
                    preferencesManager.saveIntPreferences("map_is_traffic_on", 0);
            }
        });

        // Сбрасываем hash БД и заново скачиваем базу
        Button updateDb = (Button) findViewById(R.id.settings_update_db);
        // Clearing the stored "sqlite_hash_<appId>" and setting "is_db_need_update" to 1 happen
        // before StartActivity opens, so both values are already saved when it starts.
        updateDb.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                MyPreferencesManager pm = new MyPreferencesManager(SettingsActivity.this);
                String key = "sqlite_hash_" + new Settings().getAppId(SettingsActivity.this);
                pm.saveIntPreferences("is_db_need_update", 1);
                pm.saveStringPreferences(key, "");


                Intent intent = new Intent(SettingsActivity.this, StartActivity.class);
                startActivity(intent);
            }
        });

        Button mapType = (Button) findViewById(R.id.settings_map_type);
        mapType.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, MapSettingsActivity.class));
            }
        });

        Button notifications = (Button) findViewById(R.id.settings_notifications);
        notifications.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, NotificationSettingsActivity.class);
                intent.putExtra("from_settings", true);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        Log.d(tag, "onResume");
        super.onResume();
        // The condition reduces to "no thread, or the thread has ended". Coming back to the screen
        // restarts progress tracking for both slots without running two threads on one bar.
        if (vectorThread == null || (vectorThread != null && !vectorThread
                .isAlive())) {
            vectorThread = downloadHelper.showProgress(vectorLoader, null, vectorButton, 0);
        }

        if (mbtilesThread == null || (mbtilesThread != null && !mbtilesThread.isAlive())) {
            mbtilesThread = downloadHelper.showProgress(mbtilesLoader, null, mbtilesButton, 1);
        }

        // Checks the vector file again, since it may have been finished or deleted while the
        // screen was away.
        updateVectorButton();
        registerReceiver(unzipReceiver, new IntentFilter("com.beldario.UNZIP_COMPLETE"));
    }

    @Override
    public void onPause() {
        unregisterReceiver(unzipReceiver);
        super.onPause();
    }

    @Override
    public void setActionBarTitle() {
        // Sets the settings title only when the launching intent has no "title" extra. When that
        // extra is present, this method leaves the action bar unchanged.
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle(getString(R.string.settings));
            }
        }
    }
}
