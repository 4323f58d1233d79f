package com.beldario.cityguides1055.map_module.easymap;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;

import com.beldario.cityguides1055.database.EasySearchDb;
import com.beldario.cityguides1055.map_module.search.PointItem;

import java.util.Iterator;

class EasyMapSearchHelperClosure2 extends AsyncTask<Void, Void, Void> {
    final EasyMapSearchHelper helper;
    final boolean isSearchPressFromKeyboard;

    EasyMapSearchHelperClosure2(EasyMapSearchHelper helper, boolean isSearchPressFromKeyboard) {
        this.helper = helper;
        this.isSearchPressFromKeyboard = isSearchPressFromKeyboard;
    }

    protected Void doInBackground(Void... arg0) {
        EasySearchDb easySearchDb = new EasySearchDb(this.helper.easyMapActivity);
        easySearchDb.open();

        try {
            easySearchDb.beginTransaction();
            Iterator val = this.helper.pointItems.iterator();

            while(true) {
                while(val.hasNext()) {
                    PointItem item = (PointItem)val.next();
                    ContentValues values = new ContentValues();
                    if(item.getName() != null) {
                        values.put("name", item.getName());
                    } else {
                        values.put("name", "");
                    }

                    if(item.getAddress() != null) {
                        values.put("address", item.getAddress());
                    } else {
                        values.put("address", "");
                    }

                    if(item.getServerId() != null) {
                        Log.d("EasyMapActivity", "");
                        values.put("server_id", item.getServerId());
                    } else {
                        values.put("server_id", "");
                    }

                    if(item.getLatitude() != 0.0D) {
                        values.put("latitude", Double.valueOf(item.getLatitude()));
                    } else {
                        values.put("latitude", Integer.valueOf(0));
                    }

                    if(item.getLongitude() != 0.0D) {
                        values.put("longitude", Double.valueOf(item.getLongitude()));
                    } else {
                        values.put("longitude", Integer.valueOf(0));
                    }

                    if(item.getMapId() != null) {
                        values.put("map_id", item.getMapId());
                    } else {
                        values.put("map_id", "");
                    }

                    values.put("is_history", Boolean.valueOf(item.getHistory()));
                    easySearchDb.insert(values);
                    values.clear();
                }

                easySearchDb.setTransactionSuccessful();
                break;
            }
        } finally {
            if(easySearchDb.inTransaction()) {
                easySearchDb.endTransaction();
            }

        }

        easySearchDb.close();
        return null;
    }

    protected void onPostExecute(Void arg) {
        if(this.isSearchPressFromKeyboard) {
            this.helper.easyMapActivity.searchPressFromKeyboard();
        } else {
            this.helper.searchFinished();
        }

    }
}
