/*
 * Moves a SQLite database into the app's databases folder and then opens the main screen. It runs
 * on the IntentService worker thread. When the downloaded file on external storage can be read, it
 * copies that file, deletes the .sqlite files in that external folder, saves the new hash, copies
 * favorite marks into the new markers database and sets a map preference. Otherwise it falls back:
 * it checks whether a usable database is already in place, or copies a language-specific one from
 * the assets. In that case it opens the main screen without saving a hash. Analytics events record
 * each outcome.
 */
package com.beldario.cityguides1055.start;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.MainMenuDb;
import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

//сервис для копирования скачанной базы

public class CopyDatabaseService extends IntentService {
    String newHash = "";
    String dbFileName = "";
    String dbName = "";
    EasyTracker analytics; //аналитика
    final String TAG = "CopyDatabaseService";

    public CopyDatabaseService() {
        super("CopyDatabaseService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "onStartCommand");


        // A null intent leaves newHash at its empty default. A missing extra makes it null, and
        // the check before the hash is saved handles both cases.
        if (intent!=null) newHash = intent.getStringExtra("newHash");

        //аналитика
        analytics = EasyTracker.getInstance(this);

        MyPreferencesManager preferences = new MyPreferencesManager(this);
        analytics.send(MapBuilder.createEvent("start", "db updater", "service is started", null).build());

        // dbFileName and dbName both get the same value from Settings. The first names the copy
        // target and the second opens the database helpers, so both must point at one file.
        dbFileName = (new Settings().getDbFileNameIfDbNotExisting(this));
        dbName = (new Settings().getDbFileNameIfDbNotExisting(this));

        File dbPathFile = new File(Environment.getExternalStorageDirectory().getPath() + "/mobotex/main.sqlite");

        new CompactMarkersDb(this).closeDatabase();//закрываем БД

        // Only the parent folder of this path is used, which is the app's databases directory. The
        // file name just serves to locate that folder.
        String dbFolder = getDatabasePath("user_db.sqlite").getParent();

        File dbOutputFile = new File(dbFolder + "/" + dbFileName);



        // Set only by a successful copy. The hash save further down depends on it.
        boolean isCopied = false;
        if (dbPathFile.exists() && dbPathFile.canRead()) {
            if (copyFile(dbPathFile, dbOutputFile)) {
                isCopied = true;
                analytics.send(MapBuilder.createEvent("start", "db updater", "service copy complete", null).build());
                Log.d(TAG,"Копирование выполнено");

            } else {
               Log.d(TAG,"Ошибка копирования");
                analytics.send(MapBuilder.createEvent("start", "db updater", "service copy file error", null).build());
            }


        } else {
            Log.d(TAG,"Копирование скачанной БД невозможно");
            analytics.send(MapBuilder.createEvent("start", "db updater", "service copy impossible = " + Environment.getExternalStorageDirectory().getPath(), null).build());

            // These events record which precondition failed, since the log line above does not
            // say.
            if (!dbPathFile.exists()) {
                analytics.send(MapBuilder.createEvent("start", "db updater", "service copy impossible - from isn't exist!", null).build());
            } else if (!dbPathFile.canRead()) {
                analytics.send(MapBuilder.createEvent("start", "db updater", "service copy impossible - from can't read!", null).build());
            } else if (!dbOutputFile.canWrite()) {
                analytics.send(MapBuilder.createEvent("start", "db updater", "service copy impossible - dbPathFile can't write!", null).build());
            }

            //если не удалось скопировать из закрытой папки, то пытаемся скопировать из Асета
            MainMenuDb mainMenuDb = new MainMenuDb(this, dbName);

            // A true result from ensureTable is taken to mean a working database is already in
            // place, so no asset copy is made.
            if (mainMenuDb.ensureTable()) {

                analytics.send(MapBuilder.createEvent("start", "db updater", "service copy impossible, table exist", null).build());
                //если уже скопировали базу, то идем на главный экран
                startMainActivity();

            } else {
                //копируем из ассета
                copyDatabaseFromAssets();

                // Checked again after the asset copy, because copyDatabaseFromAssets reports
                // failure only to analytics and not to its caller.
                if (mainMenuDb.ensureTable()) {
                    analytics.send(MapBuilder.createEvent("start", "db updater", "service copy impossible, copied", null).build());
                    mainMenuDb.closeDatabase();
                    //если уже скопировали базу, то идем на главный экран
                    startMainActivity();
                    return;
                } else {
                    analytics.send(MapBuilder.createEvent("start", "db updater", "service copy impossible, table isn't exist", null).build());
                    //базу получить не удалось, но все равно идем на главный экран
                    startMainActivity();
                }
            }

            // Reached only by the two branches that do not return early. It closes the helper, and
            // the return skips file deletion, the hash save and the favorites transfer.
            mainMenuDb.closeDatabase();
            // главный экран уже запущен, новую базу не получили: хеш не сохраняем
            return;
        }



        //удаляем предыдущие файлы базы, если таковые имеются
        File dbFolderFiles = new File(Environment.getExternalStorageDirectory().getPath() + "/mobotex");
        // listFiles returns null when the folder is missing or is not a directory, so the check
        // below is needed.
        File[] files = dbFolderFiles.listFiles();

        if(files != null && files.length > 0){
            for(File file : files){
                // This also deletes main.sqlite, the file just copied. The next run therefore
                // finds no source and takes the fallback path.
                if(file.getName().endsWith(".sqlite")){
                    file.delete();
                }
            }
        }

        Log.d(TAG,"Выполнили удаление старых файлов");

        // хеш сохраняем только после удачного копирования, иначе при следующем запуске скачаем снова
        if (isCopied && newHash != null && !newHash.equals("")) {
            preferences.saveStringPreferences("sqlite_hash_" + new Settings().getAppId(this), newHash);
            preferences.saveIntPreferences("is_db_need_update", 0);
        }

        //обновление пометок избранное

        CompactMarkersDb compactMarkersDb = new CompactMarkersDb(this);

        SparseArray<HashMap<String, String>> favoritesCompactMarkers = compactMarkersDb.query(
                new String[]{"server_id"},
                "favorite=?",
                new String[]{"1"}
        );

        // The compact database is closed before MarkersDb is opened on the new file.
        compactMarkersDb.closeDatabase();

        MarkersDb markersDb = new MarkersDb(this, dbName);

        // Each favorite server_id is looked up in the new markers database, and only rows that
        // exist there get favorite set to 1. Favorites with no matching row are dropped without a
        // message.
        for (int i = 0; i < favoritesCompactMarkers.size(); i++) {
            String serverId = favoritesCompactMarkers.get(i).get("server_id");
            SparseArray<HashMap<String, String>> selectedMarkerArray = markersDb.query(
                    new String[]{"id"},
                    "server_id=?",
                    new String[]{serverId}
            );
            if (selectedMarkerArray.size() > 0) {
                Log.d(TAG,"Обновили точку " + serverId);
                ContentValues cv = new ContentValues();
                cv.put("favorite", "1");
                markersDb.update(cv, "server_id=?", new String[]{serverId});
            }
        }

        markersDb.closeDatabase();

        preferences.saveIntPreferences("map_setting_type_user", 2);
        //запустим главное меню без предупреждения
        Log.d(TAG,"Запустили MainActivity");
        startMainActivity();
    }


    //копирует файл
    private boolean copyFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();

            return true;
        } catch (IOException e) {
            return false;
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(out);
            org.apache.commons.io.IOUtils.closeQuietly(in);
        }
    }



    /**
     * Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK. On API 11 and
     * later, CLEAR_TASK also clears the existing task, so MainActivity becomes its root.
     */
    private void startMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }


    /**
     * Needs analytics and dbFileName to be set first, as onHandleIntent does. On IOException the
     * failure is only sent to analytics.
     */
    public void copyDatabaseFromAssets() {
        InputStream myInputDatabase = null;
        OutputStream myOutputDatabase = null;
        try {
             /* КОПИРУЕМ ПО ПУТИ
              *getDatabasePath(..).getParent() = /data/data/ -> package name -> databases
              * в случае, если мы копируем из папки assets,
              * то запрос покажет эту папку, но на самом деле, она до сих пор не создана
              * поэтому будем копировать к основной папке (папке databases в данном случае)
              */
            String outputFilePath = getDatabasePath("user_db.sqlite").getParent() + "/";


             /* КОПИРУЕМ ИЗ */

            Locale locale = Locale.getDefault();

            String lang = locale.getLanguage();

            //английский по умолчанию
            String current_language = (lang.equals("ru") || lang.equals("de") || lang.equals("fr") || lang.equals("es") || lang.equals("pt") || lang.equals("it")
                    || lang.equals("ja") || lang.equals("zh") || lang.equals("ko")) ? (Locale.getDefault().getLanguage() + "/") : "en/";

            myInputDatabase = getAssets().open(current_language + "main.sqlite");
            //место назначения
            String outputFile = outputFilePath + dbFileName;
            analytics.send(MapBuilder.createEvent("start", "db updater", "copy database to " + outputFile, null).build());
            Log.d(TAG,"outputFileName= " + outputFile);

            myOutputDatabase = new FileOutputStream(outputFile);

            //копируем нашу базу порциями
            byte[] buffer = new byte[1024];
            int length;

            while ((length = myInputDatabase.read(buffer)) > 0) {
                myOutputDatabase.write(buffer, 0, length);
            }

            //закрываем потоки
            myOutputDatabase.flush();
            myOutputDatabase.close();
            myInputDatabase.close();
        } catch (IOException e) {
            analytics.send(MapBuilder.createEvent("start", "db updater", "copy database IOException", null).build());
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(myOutputDatabase);
            org.apache.commons.io.IOUtils.closeQuietly(myInputDatabase);
        }
    }

}
