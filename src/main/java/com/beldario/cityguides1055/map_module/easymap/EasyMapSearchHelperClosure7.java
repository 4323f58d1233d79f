package com.beldario.cityguides1055.map_module.easymap;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.beldario.cityguides1055.database.AddressSearchVirtualDb;
import com.beldario.cityguides1055.map_module.search.PointItem;

import java.util.HashMap;

class EasyMapSearchHelperClosure7 extends AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> {
    final EasyMapSearchHelper helper;
    final String query;

    EasyMapSearchHelperClosure7(EasyMapSearchHelper helper, String query) {
        this.helper = helper;
        this.query = query;
    }

    protected SparseArray<HashMap<String, String>> doInBackground(Void... arg0) {
        AddressSearchVirtualDb vDb = new AddressSearchVirtualDb(this.helper.easyMapActivity, this.helper.easyMapActivity.mainDbFileName);
        SparseArray mapData;
        if(vDb.hasVirtualTable()) {
            mapData = this.helper.searchByAddressOfflineVirtualTableExisting(this.query, vDb);
        } else {
            mapData = this.helper.searchAddressOfflineWithoutVirtualTable(this.query);
        }

        vDb.close();
        return mapData;
    }

    protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
        if(result != null && result.size() > 0) {
            for(int x = 0; x < result.size(); ++x) {
                PointItem pointItem = new PointItem();
                HashMap item = (HashMap)result.get(x);
                if(item.get("name") != null && !((String)item.get("name")).equals("")) {
                    pointItem.setName((String)item.get("name"));
                } else {
                    pointItem.setName((String)item.get("msa_address"));
                }

                double latitude = 0.0D;

                try {
                    latitude = Double.parseDouble((String)item.get("latitude"));
                } catch (NumberFormatException e) {
                    ;
                }

                pointItem.setLatitude(latitude);
                double longitude = 0.0D;

                try {
                    longitude = Double.parseDouble((String)item.get("longitude"));
                } catch (NumberFormatException e) {
                    ;
                }

                pointItem.setLongitude(longitude);
                pointItem.setServerId((String)item.get("server_id"));
                pointItem.setAddress((String)item.get("msa_address"));
                this.helper.pointItems.add(pointItem);
            }
        }

        this.helper.savePointsToDb(false);
    }
}
