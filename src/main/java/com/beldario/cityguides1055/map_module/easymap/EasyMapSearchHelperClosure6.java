package com.beldario.cityguides1055.map_module.easymap;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.beldario.cityguides1055.database.MarkersDb;
import com.beldario.cityguides1055.database.MarkersVirtualDb;
import com.beldario.cityguides1055.map_module.search.PointItem;

import java.util.HashMap;
import java.util.Locale;

class EasyMapSearchHelperClosure6 extends AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> {
    final EasyMapSearchHelper helper;
    final String query;

    EasyMapSearchHelperClosure6(EasyMapSearchHelper helper, String query) {
        this.helper = helper;
        this.query = query;
    }

    protected SparseArray<HashMap<String, String>> doInBackground(Void... arg0) {
        MarkersVirtualDb markersVirtualDb = new MarkersVirtualDb(this.helper.easyMapActivity, this.helper.easyMapActivity.mainDbFileName);
        SparseArray mapData;
        if(markersVirtualDb.hasVirtualTable()) {
            Locale defLocale = Locale.getDefault();
            String code = defLocale.getLanguage();
            if(!code.equals("en") && !code.equals("de") && !code.equals("es") && !code.equals("fr") && !code.equals("pt") && !code.equals("it")) {
                mapData = this.helper.searchByNameWithVirtualTable(this.query, markersVirtualDb);
            } else {
                mapData = this.helper.searchByNameWithVirtualTableAngloSaks(this.query, markersVirtualDb);
            }
        } else {
            MarkersDb markersDb = new MarkersDb(this.helper.easyMapActivity, this.helper.easyMapActivity.mainDbFileName);
            mapData = this.helper.searchByNameNoVirtualTable(this.query, markersDb);
            markersDb.close();
        }

        markersVirtualDb.close();
        return mapData;
    }

    protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
        if(result != null && result.size() > 0) {
            for(int x = 0; x < result.size(); ++x) {
                PointItem pointItem = new PointItem();
                HashMap item = (HashMap)result.get(x);
                String name = (String)item.get("name");
                pointItem.setName(name);
                double lat = 0.0D;

                try {
                    lat = Double.parseDouble((String)item.get("latitude"));
                } catch (NumberFormatException e) {
                    ;
                }

                pointItem.setLatitude(lat);
                double lan = 0.0D;

                try {
                    lan = Double.parseDouble((String)item.get("longitude"));
                } catch (NumberFormatException e) {
                    ;
                }

                pointItem.setLongitude(lan);
                String serverId = (String)item.get("server_id");
                pointItem.setServerId(serverId);
                this.helper.pointItems.add(pointItem);
            }
        }

        this.helper.searchByCoordinates(this.query);
    }
}
