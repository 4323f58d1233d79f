package com.beldario.cityguides1055.map_module.easymap;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides1055.database.EasySearchHistoryDb;
import com.beldario.cityguides1055.database.MapListDb;
import com.beldario.cityguides1055.map_module.search.PointItem;

import java.util.HashMap;

class EasyMapSearchHelperClosure3 extends AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> {
    final EasyMapSearchHelper helper;

    EasyMapSearchHelperClosure3(EasyMapSearchHelper helper) {
        this.helper = helper;
    }

    protected SparseArray<HashMap<String, String>> doInBackground(Void... arg0) {
        EasySearchHistoryDb searchDb = new EasySearchHistoryDb(this.helper.easyMapActivity);
        searchDb.open();
        SparseArray val = searchDb.query(searchDb.columns, "_id DESC");
        searchDb.close();
        if(val.size() == 0) {
            MapListDb easySearchDb = new MapListDb(this.helper.easyMapActivity, this.helper.easyMapActivity.mainDbFileName);
            if(this.helper.currentVersion >= 7) {
                val = easySearchDb.query(new String[]{"map_id", "map_name"}, "type_id=? OR type_id=?", new String[]{"4", "19"});

                for(int selection = 0; selection < val.size(); ++selection) {
                    HashMap map = (HashMap)val.get(selection);
                    map.put("name", map.get("map_name"));
                    val.append(selection, map);
                }
            }
        }

        return val;
    }

    protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
        int ii;
        this.helper.pointItems.clear();
        if(result != null && result.size() > 0) {
            ii = 2;
            if(result.size() < 2) {
                ii = result.size();
            }

            for(int serverId = 0; serverId < ii; ++serverId) {
                PointItem pointItem = new PointItem();
                HashMap item = (HashMap)result.get(serverId);
                Log.d("EasyMapActivity", "item= " + item);
                String name = (String)item.get("name");
                pointItem.setName(name);
                String lat = (String)item.get("latitude");
                if(lat != null) {
                    double latitude = 0.0D;

                    try {
                        latitude = Double.parseDouble(lat);
                    } catch (NumberFormatException e) {
                        ;
                    }

                    pointItem.setLatitude(latitude);
                }

                String lon = (String)item.get("longitude");
                if(lon != null) {
                    double lan = 0.0D;

                    try {
                        lan = Double.parseDouble((String)item.get("longitude"));
                    } catch (NumberFormatException e) {
                        ;
                    }

                    pointItem.setLongitude(lan);
                }

                if(item.get("server_id") != null) {
                    pointItem.setServerId((String)item.get("server_id"));
                }

                if(item.get("map_id") != null) {
                    pointItem.setMapId((String)item.get("map_id"));
                }

                if(item.get("address") != null) {
                    pointItem.setAddress((String)item.get("address"));
                }

                pointItem.setHistory(true);
                this.helper.pointItems.add(pointItem);
            }
        }

        this.helper.savePointsToDb(false);
    }
}
