/*
 * Entry screen that decides where to go and then finishes itself. It reads the saved database hash
 * for this app id and, while that hash is empty, schedules an alarm for the next day. It opens the
 * map screen when the database counts as ready, and otherwise opens StartActivity to download and
 * check it. Calling finish keeps it off the back stack.
 */
package com.beldario.cityguides1055.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.beldario.cityguides1055.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.notifications.AlarmHelper;

public class MainStart extends Activity {

    final String TAG = "MainStart";
    MyPreferencesManager preferences;

    /**
     * Ready means a saved hash exists and is_db_need_update is 0. For example, hash abc with flag
     * 1 is not ready, and an empty hash is never ready. CopyDatabaseService writes both values
     * after a successful copy.
     */
    private boolean isDbReady(String dbHash) {

        int isDbNeedUpdate = preferences.loadIntPreferences("is_db_need_update");
        boolean isDbReady;

         if(!dbHash.equals("") &&  isDbNeedUpdate == 0) {
            //База есть!
            isDbReady = true;
        } else {

             //если базы нет
             isDbReady = false;
         }

        return isDbReady;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;

        // The preferences field must be set here, before isDbReady reads from it.
        preferences = new MyPreferencesManager(this);
        String appId = new Settings().getAppId(this);
        String dbHash = preferences.loadStringPreferences("sqlite_hash_" + appId);

        //ставим задачу на следующий день
        if (dbHash.equals("")) {
            AlarmHelper alarmHelper = new AlarmHelper(this);
            alarmHelper.setNextDayTask();
        }

        if (isDbReady(dbHash)) {
            //если все есть запустим сразу активити
            intent = new Intent(this, EasyMapActivity.class);
            intent.putExtra("is_need_start_activity", true);
            startActivity(intent);
        } else {
            //если еще не скачали базу. Запускаем страницу с загрузкой и проверкой
            intent = new Intent(this, StartActivity.class);
            intent.putExtra("is_need_easymap_activity", true);
            startActivity(intent);
        }

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "on Resume");
    }
}
