/*
 * Runs the app's startup sequence. On Android M and later it first gets storage and fine-location
 * permissions, then checks that the system download provider is enabled. When it is, it creates
 * the mobotex folder on external storage, arms a 1.5 s launch timer, and copies and unpacks the
 * bundled offline map on a background task. After that it requests the main JSON. startDbDownload
 * registers a StartDownloadReceiver and starts a SQLite download when a network is up; otherwise
 * it falls back to ensureDatabase, which installs the database from a downloaded file or the
 * packaged copy. Every success path ends in launchMainAndFinish, whose finishing flag makes it act
 * at most once.
 */
package com.beldario.cityguides1055.start;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.MainMenuDb;
import com.beldario.cityguides1055.helper.DownloadHelper;
import com.beldario.cityguides1055.helper.Helper;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.MyTaskGet;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides1055.network.JsonSpiceService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class StartActivity extends Activity {

    Logger logger = Helper.getMyLog(StartActivity.class.getName());
    public MainJsonHelper startupRouter;
    /**
     * Expected byte size of the downloaded main.sqlite. ensureDatabase copies that file only when
     * its length is non-zero and equal to this value, so while it stays 0 the copy branch cannot
     * run.
     */
    float dbFileSize = 0;
    MyPreferencesManager preferences;
    org.json.simple.JSONArray maps;
    /**
     * Preference key built in onCreate as "sqlite_hash_" + appId; for appId 7 it is
     * "sqlite_hash_7". The timer launch needs a non-empty value stored under it.
     */
    protected String sqliteHashKey = "";
    private TextView launchStatusText;
    final String logTag = "StartActivity";
    public boolean running = false;
    int accountVersionOnServer = 0;
    /**
     * Registered in startDbDownload. launchMainAndFinish unregisters it and sets it to null, and
     * onDestroy unregisters it if it is still set.
     */
    public StartDownloadReceiver downloadReceiver;
    /**
     * Progress thread returned by downloadHelper.showProgress; onResume starts a new one whenever
     * this is null or no longer alive.
     */
    Thread progressThread;
    /**
     * Set once by launchMainAndFinish, so later calls from the timer, the database path or
     * elsewhere do nothing.
     */
    boolean finishing = false;
    /**
     * Read from Settings in onCreate; it names the bundled map asset, the extracted map paths and
     * the hash preference key.
     */
    protected String appId = "";
    ProgressBar progressBar;
    ProgressBar dbProgressBar;
    TextView dbProgressText;
    DownloadHelper downloadHelper;
    EasyTracker analytics;
    /**
     * Passed to the receiver in startDbDownload, but only when it is non-null.
     */
    String newSqliteHash;

    /**
     * RoboSpice request manager bound to JsonSpiceService.
     */
    protected com.octo.android.robospice.SpiceManager jsonRequestManager = new com.octo.android.robospice.SpiceManager(JsonSpiceService.class); 

    /**
     * Screen opened by launchMainAndFinish. onCreate points it at MainActivity, and it gets the
     * map_trigger extra just before it starts.
     */
    Intent launchIntent;
    private final int requestCodeStorage = 165;
    /**
     * checkPermissions asks for both storage and location under this one code, so a single
     * callback in onRequestPermissionsResult handles both answers.
     */
    private final int requestCodeGps = 417;

    /**
     * Writes one zip entry under dir, keeping the entry's relative path. A directory entry creates
     * the folder if it is absent. A file entry first creates its parent folder if needed, then
     * streams the bytes through buffers.
     */
    private void extractEntry(ZipFile zip, ZipEntry entry, String dir) throws IOException {
        if (entry.isDirectory()) {
            File file = new File(dir, entry.getName());
            if (!file.exists()) {
                createDirectory(file);
            }
        } else {
            File file = new File(dir, entry.getName());
            // The existence checks matter because createDirectory throws when mkdirs returns
            // false, and mkdirs also returns false for a folder that already exists.
            if (!file.getParentFile().exists()) {
                createDirectory(file.getParentFile());
            }
            Log.d(logTag, "Extracting: " + entry);
            BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry));
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            try {
                org.apache.commons.io.IOUtils.copy(bis, bos);
            } finally {
                // The output is closed before the input, and both close in finally, even if the
                // copy throws part way through.
                bos.close();
                bis.close();
            }
        }
    }  


    /**
     * Throws RuntimeException whenever mkdirs returns false, whether the folder already exists or
     * cannot be made. unzipFile catches this as a generic Exception and returns false.
     */
    private void createDirectory(File dir) {
        Log.d(logTag, "Creating dir " + dir.getName());
        if (!dir.mkdirs())
            throw new RuntimeException("Can not create dir " + dir);
    }

    /**
     * Unzips mobotex/<fileName> into the mobotex folder itself. The archive is deleted only after
     * a successful unzip; on failure it stays, and the result is false.
     */
    private boolean extractOfflineMapArchive (String fileName) {
        boolean isSuccess = true;
        File mapFile = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + fileName);

        boolean isUnzipSuccess = unzipFile(mapFile);
        if (isUnzipSuccess) {
            mapFile.delete();
            isSuccess = true;
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Copies the asset "offlineMap" + appId + "-v2.zip" to mobotex/<fileName>. For appId 7 and
     * fileName "offlineMap7.zip", offlineMap7-v2.zip becomes mobotex/offlineMap7.zip. Any
     * IOException returns false, including a missing asset or missing target folder.
     */
    private boolean copyOfflineMap (String fileName) {
        boolean isSuccess = true;
        InputStream in = null;
        OutputStream out = null;
        try {
            String assetFileName = "offlineMap" + appId + "-v2.zip";
            in = getAssets().open(assetFileName);

            out = new FileOutputStream(Environment.getExternalStorageDirectory() +
                    "/mobotex/" + fileName);
            byte[] buffer = new byte[1024]; 
            int newDataSize = 0;
            // read returns -1 at end of stream, which ends the loop. Each pass writes only the
            // bytes actually read, at most 1024.
            while ((newDataSize = in.read(buffer)) > 0) {                         
                out.write(buffer,0,newDataSize);
            }
            out.flush();
            out.close();
            in.close();
            isSuccess = true;
        } catch (IOException e) {
            isSuccess = false;
            Log.d(logTag, "Map copy IOException");
        } finally {
            // closeQuietly swallows close errors, so streams are released on the exception path as
            // well. On success they were already closed above.
            org.apache.commons.io.IOUtils.closeQuietly(out);
            org.apache.commons.io.IOUtils.closeQuietly(in);
        }
        return isSuccess;

    }

    /**
     * Gate before any map or network work. If the download provider is disabled, it shows a
     * dialog: OK opens that provider's settings and finishes, and the other button just finishes.
     * Otherwise startup continues.
     */
    private void checkDownloadManagerAndProceed() {

        if (!isDownloadManagerEnabled()) {
            analytics.send( MapBuilder.createEvent( "start", "download manager", "not active", null )
                    .build() );
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage("Download Manager not active. Activate?");
            alertDialog.setPositiveButton(getString(R.string.default_ok),
                    new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            analytics.send( MapBuilder.createEvent( "start", "download manager", "try active", null )
                                    .build() );

                            openDownloadManagerSettings();
                            finish();
                        }
                    });
            alertDialog.setNegativeButton(getString(R.string.start_close_app),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    analytics.send( MapBuilder.createEvent( "start", "download manager", "close app", null )
                            .build() );

                    finish();
                }
            });
            // Not cancelable, so the user must press one of the two buttons, and both end this
            // activity.
            alertDialog.setCancelable(false);
            alertDialog.show();

        } else {
            // The folder is created before the copy task starts because copyOfflineMap writes into
            // it. The returned flag is ignored, since a folder that already exists is fine.
            createMapDirectory();
            scheduleLaunchTimer();
            startMapCopyTask();
        }
    }

    /**
     * Tries the app-details page of the download provider. If no activity handles that intent, it
     * falls back to the general application list in settings.
     */
    final void openDownloadManagerSettings() {

        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    private boolean isDownloadManagerEnabled() {
        PackageManager packageManager = this.getPackageManager();
        // getApplicationEnabledSetting throws IllegalArgumentException if the package does not
        // exist under this name; only a provider known to be disabled stops the start.
        // COMPONENT_ENABLED_STATE_DEFAULT and ENABLED both count as enabled.
        int state;
        try {
            state = packageManager.getApplicationEnabledSetting("com.android.providers.downloads");
        } catch (IllegalArgumentException e) {
            return true;
        }
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            return false;
        }
        return true;
    }

    /**
     * Shows the "receiving data" status, then after 1500 ms on the main thread launches early only
     * if a database hash is stored and is_db_need_update is 0. Otherwise the timer does nothing
     * and launching is left to the other paths.
     */
    private void scheduleLaunchTimer() {
        launchStatusText.setText(R.string.start_begin_receive_data);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int is_db_need_update = preferences.loadIntPreferences("is_db_need_update");
                if (!preferences.loadStringPreferences(sqliteHashKey).equals("") && is_db_need_update == 0) {
                    Log.d(logTag, "Launch by timer");
                    launchMainAndFinish();
                }
            }
        }, 1500);    
    }

    /**
     * Logs an analytics event and fetches the center menu URL from Settings through MyTaskGet,
     * with this activity as context. It runs from the map task's onPostExecute, so it always
     * follows the map copy attempt.
     */
    final void loadMainJson() {
        analytics.send( MapBuilder.createEvent( "start", "main json", "start download", null )
                .build() );

        String centerMenuUrl = new Settings().getCenterMenuUrl(this);
        new MyTaskGet(this, logTag).execute(centerMenuUrl);
    }

    /**
     * True only when mobotex/offlineMap<appId>-gh is a folder and holds offlineMap<appId>.map. For
     * appId 7 that is mobotex/offlineMap7-gh/offlineMap7.map; a folder without the .map file
     * counts as not extracted.
     */
    final boolean isOfflineMapExtracted () {
        boolean isMapExist = false; 
        if ((new File(Environment.getExternalStorageDirectory() + "/mobotex/offlineMap" + appId + "-gh")).isDirectory() &&
                (new File(Environment.getExternalStorageDirectory() + "/mobotex/offlineMap" + appId + "-gh/offlineMap" + appId + 
                        ".map")).exists()) {
            Log.d(logTag, "Map exist");
            isMapExist = true;

        } else {
            isMapExist = false;
        }
        return isMapExist;
    }

    /**
     * Returns true only when this call created the folder. It returns false both when the folder
     * already existed and when mkdirs failed.
     */
    private boolean createMapDirectory() {
        boolean isCreated  = false;
        final String offlineMapDirPath = Environment.getExternalStorageDirectory() + "/mobotex/"; 

        File directory  = new File(offlineMapDirPath);

        if (!directory.isDirectory()) {
            isCreated = directory.mkdirs();
        }

        return isCreated;
    }

    /**
     * On M and later, collects whichever of the two permissions are not yet granted and asks for
     * them together. With both granted, or below M where they are granted at install, it goes
     * straight on. The "try again" dialog calls this again.
     */
    final void checkPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<>();
            int hasStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasGPSPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasGPSPermission != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionsNeeded.size() > 0) {
                Log.d(logTag, "hasStoragePermission = " + hasStoragePermission);
                Log.d(logTag, "hasGPSPermission = " + hasGPSPermission);
                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), requestCodeGps);
            } else {
                checkDownloadManagerAndProceed();
            }
        } else {
            checkDownloadManagerAndProceed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only requestCodeGps is handled here; any other code goes to the superclass.
        switch (requestCode) {
            case requestCodeGps:

                // If request is cancelled, the result arrays are empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A cancelled request delivers an empty array: nothing was granted, so the
                    // user is asked to try again.
                    if (grantResults.length == 0) {
                        showPermissionDialog(false);
                        return;
                    }
                    // Stops at the first denied entry, so one denial shows exactly one dialog and
                    // the startup does not continue.
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {

                            Log.d(logTag, "shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) = " + shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION));
                            Log.d(logTag, "shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) = " + shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE));

                            // When the system offers a rationale for neither permission, a new
                            // request would show no prompt. The dialog therefore offers the app
                            // settings page instead of another try.
                            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                analytics.send( MapBuilder.createEvent( "start", "permission", "alert 1", null )
                                        .build() );
                                showPermissionDialog(true);
                            } else {
                                analytics.send( MapBuilder.createEvent( "start", "permission", "alert 2", null )
                                        .build() );

                                showPermissionDialog(false);
                            }
                            return;
                        }

                    }
                }

                // Reached only when every entry was granted.
                analytics.send( MapBuilder.createEvent( "start", "permission", "last", null )
                        .build() );

                checkDownloadManagerAndProceed();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens this app's details page in system settings under request code 446. In
     * showPermissionDialog the activity finishes right after this call.
     */
    final void openAppSettings() {

        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, 446);
    }

    /**
     * Shows a Russian message when the device language is "ru" and English otherwise. With
     * isOpenAppSettings the button opens app settings and ends the activity; without it the button
     * re-runs checkPermissions. The dialog cannot be dismissed without pressing the button.
     */
    private void showPermissionDialog(boolean isOpenAppSettings) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        String message = Locale.getDefault().getLanguage().equals("ru")
                ? "Вы не можете пользоваться приложением, если не разрешите доступ к диску и к GPS"
                : "You can not use the application if you do not allow access to the disk and to the GPS";
        String buttonTitle = isOpenAppSettings
                ? getString(R.string.settings)
                : getString(R.string.default_try_again);


        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(buttonTitle, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isOpenAppSettings) {
                    openAppSettings();
                    finish();
                } else {
                    checkPermissions();
                }
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * In the background, if the map is not yet extracted, it copies the asset archive and then
     * unzips it. Each outcome is only logged. onPostExecute then runs loadMainJson on the UI
     * thread whether or not the map work succeeded.
     */
    protected void startMapCopyTask() {
        final StartActivity self = this;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                if (!isOfflineMapExtracted()) {
                    String mapFileName = "offlineMap" + appId + ".zip";
                    boolean isCopied = self.copyOfflineMap(mapFileName);
                    if (isCopied) {
                        isCopied = self.extractOfflineMapArchive(mapFileName);
                        if (isCopied) {
                            Log.d(logTag, "Map copied success");
                        } else {
                            Log.d(logTag, "Map not copied");
                        }
                    } else {
                        Log.d(logTag, "Map not copied");
                    }
                } else {
                    // The map is already present, so nothing is copied.
                    Log.d(logTag, "Map not copied");
                }


                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                self.loadMainJson();


            }


        };

        // From Honeycomb on, plain execute runs AsyncTasks one at a time. The thread-pool executor
        // lets this copy run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        } else {
            task.execute();
        }

    }

    /**
     * Sets up the tracker, preferences, launch intent, download helper, appId, the hash key, the
     * views and the title. It then starts the permission chain on M and later, or the
     * download-manager check below M.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.info("User language is " + Locale.getDefault().getLanguage());
        analytics = EasyTracker.getInstance( this );
        analytics.send( MapBuilder.createEvent( "start", "loads counter", "loads", null )
                .build() );

        preferences = new MyPreferencesManager(this);
        launchIntent = new Intent(this, EasyMapActivity.class);

        launchIntent = new Intent(this, MainActivity.class);
        downloadHelper = new DownloadHelper(this);
        appId = (new Settings()).getAppId(this);
        sqliteHashKey = "sqlite_hash_" + appId;

        setContentView(R.layout.start);

        progressBar = (ProgressBar)findViewById(R.id.start_progressBar);
        dbProgressBar = (ProgressBar)findViewById(R.id.start_progressBarDb);
        dbProgressText = (TextView)findViewById(R.id.start_progressBarDb_int);

        RelativeLayout layout = (RelativeLayout)findViewById(R.id.start_main_layout);
        ThemeColorHelper themeColorHelper = new ThemeColorHelper(this);
        int bgColor = themeColorHelper.getBackgroundColor();
        // A value of 0 leaves the layout's own background in place.
        if (bgColor != 0)
        {
            layout.setBackgroundColor(bgColor);
        }

        final TextView pageTitle = (TextView)findViewById(R.id.start_text);
        String cityGuidesName = getString(R.string.app_name);
        pageTitle.setText(cityGuidesName);
        launchStatusText = (TextView) findViewById(R.id.start_launchstatus);

        // The helper gets this activity and the same tracker.
        startupRouter = new MainJsonHelper(this, analytics);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            analytics.send( MapBuilder.createEvent( "start", "permission", "first", null )
                    .build() );
            checkPermissions();
        } else {
            checkDownloadManagerAndProceed();
        }
    }


    /**
     * Sets the progress bar to 100 and stores map_setting_type_user as 2 before leaving.
     */
    public void launchMainAndFinish() {
        if (!finishing) {
            finishing = true;
            progressBar.setProgress(100);

            preferences.saveIntPreferences("map_setting_type_user", 2);

            // Only when the starting intent carries is_need_easymap_activity is the next screen
            // started. Otherwise this activity just closes and returns to whatever launched it.
            // Either way the activity finishes, so Back does not return to this screen.
            if (getIntent().getBooleanExtra("is_need_easymap_activity", false)) {


                Log.d(logTag, "Start MainActivity");
                launchIntent.putExtra("map_trigger", "offline_map");
                startActivity(launchIntent);
                finish();
            } else {
                finish();
            }
            if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
            // Clearing the field keeps onDestroy from unregistering the same receiver a second
            // time, which would throw IllegalArgumentException.
            downloadReceiver = null;
        }
    }

    /**
     * If the main menu database exists, it reads only the id column and launches when at least one
     * row is present; an existing but empty database launches nothing. Otherwise it tries the
     * downloaded mobotex/main.sqlite, then the packaged copy through copyDatabase. If neither
     * works, it shows an installation error dialog.
     */
    protected void ensureDatabase() {

        analytics.send( MapBuilder.createEvent( "start", "installation db error", "loads", null )
                .build() );

        final MainMenuDb db = new MainMenuDb(this, (new Settings()).getDbFileName(StartActivity.this));

        if (db.isDatabaseExist()) {
            analytics.send( MapBuilder.createEvent( "start", "installation db error", "db exist", null )
                    .build() );
            SparseArray<HashMap<String, String>> list = db.getItems(new String[] {"id"});
            db.close();
            if (list.size() > 0) {
                if (!finishing) {
                    launchMainAndFinish();
                }
            }

        } else {
            analytics.send( MapBuilder.createEvent( "start", "installation db error", "db isn't exist", null )
                    .build() );
            String sqlitePath = Environment.getExternalStorageDirectory().getPath() + "/mobotex/main.sqlite";
            File sqliteSrc = new File(sqlitePath);
            // length is 0 when the file is missing. The file must also match dbFileSize exactly,
            // so with dbFileSize 2048 a 1024-byte partial download is skipped and the packaged
            // copy is tried.
            if (sqliteSrc.length() != 0) {
                if (sqliteSrc.length() == this.dbFileSize) {
                    analytics.send( MapBuilder.createEvent( "start", "installation db error", "db file exist", null )
                            .build() );

                    CompactMarkersDb markerDb = new CompactMarkersDb(this);
                    markerDb.createDatabase();
                    // The parent of the user_db.sqlite path is the app's databases folder. The
                    // file is copied there and keeps its name main.sqlite.
                    String databasesFolderPath = getDatabasePath("user_db.sqlite").getParent();
                    File databasesFolder = new File(databasesFolderPath);
                    try     {
                        org.apache.commons.io.FileUtils.copyFileToDirectory(sqliteSrc, databasesFolder);
                        analytics.send( MapBuilder.createEvent( "start", "installation db error", "db file exist copy complete", null )
                                .build() );
                        Log.d(logTag, "Копирование выполнено");
                        launchMainAndFinish();
                        db.close();
                        return;
                    } catch(IOException e) {
                        Log.d(logTag, "Ошибка копирования");
                        analytics.send( MapBuilder.createEvent( "start", "installation db error", "db file exist copy error", null )
                                .build() );
                    }
                }

            }


            // Fallback for a missing, mismatched or failed downloaded file; the existence check
            // right after decides between launching and the error dialog.
            db.copyDatabase();

            if (db.isDatabaseExist())
            {
                analytics.send( MapBuilder.createEvent( "start", "installation db error", "db exist, copied", null )
                        .build() );
                launchMainAndFinish();
                db.close();
                return;
            }
            else
            {
                analytics.send( MapBuilder.createEvent( "start", "installation db error", "db isn't exist, copied fail", null )
                        .build() );
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage(getResources().getString(R.string.installation_error));
                alertDialog.setPositiveButton(getResources().getString(R.string.start_close_app),
                        new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertDialog.setNegativeButton(getResources().getString(R.string.default_try_again), new OnClickListener() {

                    // "Try again" ends this instance and starts a fresh StartActivity, which
                    // reruns the whole startup sequence.
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        startActivity(new Intent(StartActivity.this, StartActivity.class));
                    }
                });

                // show is posted through runOnUiThread, so the dialog appears on the main thread
                // whichever thread called ensureDatabase.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.show();
                    }
                });
            }
        }

        db.close();
    } //protected void ensureDatabase() {

    /**
     * Extracts every entry into the archive's own folder, and try-with-resources closes the zip.
     * Any exception, including the RuntimeException from createDirectory, returns false, and
     * entries written before the failure stay on disk.
     */
    public boolean unzipFile (File file) {

        String dir = file.getParent();

        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                extractEntry(zip, entry, dir);
            }
            return true;
        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null or empty URL makes this a no-op: no receiver, no download and no fallback. With a
     * URL, the receiver is registered for download-complete and notification-click broadcasts
     * before the download starts, so the completion cannot arrive unheard.
     */
    protected void startDbDownload(float fileDataSize, String sqliteUrl) {

        if (sqliteUrl != null && !sqliteUrl.equals("")) {
            Log.d(logTag, "fileDataSize = " + fileDataSize);
            Log.d(logTag, "sqliteUrl = " + sqliteUrl);

            downloadReceiver = new StartDownloadReceiver(analytics, this, downloadHelper, preferences);
            // The receiver is given newSqliteHash through setNewHash before it is registered, so it
            // has the value by the time a completion broadcast arrives.
            if (newSqliteHash != null) downloadReceiver.setNewHash(newSqliteHash);

            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            registerReceiver(downloadReceiver, filter);

            ConnectivityManager connMgr = (ConnectivityManager) 
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // The download needs an active network that reports both connected and available.
            // Otherwise the reason is logged and ensureDatabase installs from local files instead.
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
                Log.d(logTag, "startDownloadingDatabase");
                analytics.send( MapBuilder.createEvent( "start", "db updater", "start download", null )
                        .build() );

                downloadHelper.startDownloadSQLite(this.analytics, fileDataSize, sqliteUrl);

                // The database progress views become visible only here, once a download has
                // actually started.
                dbProgressBar.setVisibility(View.VISIBLE);
                dbProgressText.setVisibility(View.VISIBLE);
                progressThread = downloadHelper.showProgress(dbProgressBar, dbProgressText, null, 2);

            } else {
                // These checks are independent, so a non-null network that is neither connected
                // nor available sends two events.
                if (networkInfo == null) analytics.send( MapBuilder.createEvent( "start", "db updater", "start download, connection failed, i==null", null )
                        .build() );
                if (networkInfo != null && !networkInfo.isConnected()) analytics.send( MapBuilder.createEvent( "start", "db updater", "start download, connection failed, i.isConnected==false", null )
                        .build() );
                if (networkInfo != null && !networkInfo.isAvailable()) analytics.send( MapBuilder.createEvent( "start", "db updater", "start download, connection failed, i.isAvailable==false", null )
                        .build() );
                ensureDatabase();
            }
        }
    } //startDbDownload(float fileDataSize, String sqliteUrl) {

    @Override
    public void onDestroy()
    {
        Log.d(logTag, "onDestroy");
        // The receiver of a download still running goes with the screen
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver);

        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * When no progress thread exists or the last one has ended, a new one starts on each resume.
     * This also happens on the first resume after onCreate, before any download.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(logTag, "on Resume");
        if (progressThread == null || (progressThread != null && !progressThread.isAlive())) {
            progressThread = downloadHelper.showProgress(dbProgressBar, dbProgressText, null, 2);
        }
    }
}
