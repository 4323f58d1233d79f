package com.beldario.cityguides1055.map_module.easymap;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.beldario.cityguides1055.database.MapListDb;
import com.beldario.cityguides1055.map_module.search.PointItem;

import java.util.HashMap;

class EasyMapSearchHelperClosure5 extends AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> {
    final EasyMapSearchHelper helper;
    final String query;

    EasyMapSearchHelperClosure5(EasyMapSearchHelper helper, String query) {
        this.helper = helper;
        this.query = query;
    }

    protected SparseArray<HashMap<String, String>> doInBackground(Void... arg0) {
        String query1 = "";
        if(!this.query.equals("")) {
            query1 = this.query.substring(0, 1).toUpperCase() + this.query.substring(1);
        }

        SparseArray mapData = new SparseArray();
        MapListDb mapListDb = new MapListDb(this.helper.easyMapActivity, this.helper.easyMapActivity.mainDbFileName);
        if(mapListDb.isTableExists()) {
            mapData = mapListDb.query(new String[]{"map_name", "map_id"}, "map_name LIKE ? OR map_name LIKE ?", new String[]{"%" + query1 + "%", "%" + this.query + "%"}, null, null, null, "2");
        }

        mapListDb.close();
        return mapData;
    }

    protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
        if(result != null && result.size() > 0) {
            for(int x = 0; x < result.size(); ++x) {
                PointItem pointItem = new PointItem();
                HashMap item = (HashMap)result.get(x);
                pointItem.setMapId((String)item.get("map_id"));
                pointItem.setName((String)item.get("map_name"));
                this.helper.pointItems.add(pointItem);
            }
        }

        this.helper.searchByName(this.query);
    }
}
