package com.beldario.cityguides1055.map_module.easymap;

import android.os.AsyncTask;
import android.util.Log;

import com.beldario.cityguides1055.map_module.search.AddressItem;
import com.beldario.cityguides1055.map_module.search.PointItem;
import com.beldario.cityguides1055.network.address_search.BingResultParser;
import com.beldario.cityguides1055.network.address_search.YandexResultParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class EasyMapSearchHelperClosure8 extends AsyncTask<Void, Void, ArrayList<PointItem>> {
    final EasyMapSearchHelper helper;
    final String result;
    final int geoCoderType;

    EasyMapSearchHelperClosure8(EasyMapSearchHelper helper, String result, int geoCoderType) {
        this.helper = helper;
        this.result = result;
        this.geoCoderType = geoCoderType;
    }

    protected ArrayList<PointItem> doInBackground(Void... arg0) {
        Object parser = null;
        if(this.result != null) {
            Object addressList = null;
            if(this.geoCoderType == 1) {
                addressList = (new BingResultParser()).parse(this.result);
            } else {
                addressList = (new YandexResultParser()).parse(this.result);
            }

            if(addressList != null && ((ArrayList)addressList).size() > 0) {
                parser = new ArrayList();

                PointItem item;
                for(Iterator i = ((ArrayList)addressList).iterator(); i.hasNext(); ((ArrayList)parser).add(item)) {
                    AddressItem address = (AddressItem)i.next();
                    item = new PointItem();
                    Double lat = address.getLatitude();
                    if(lat.doubleValue() != 0.0D) {
                        item.setLatitude(lat.doubleValue());
                    }

                    Double lan = address.getLongitude();
                    if(lan.doubleValue() != 0.0D) {
                        item.setLongitude(lan.doubleValue());
                    }

                    if(address.getAddress() != null) {
                        item.setAddress(address.getAddress());
                        item.setName(address.getAddress());
                    }
                }

                Collections.reverse((List)parser);
            } else {
                Log.d("EasyMapActivity", "Parser is null");
            }
        }

        return (ArrayList<PointItem>) parser;
    }

    protected void onPostExecute(ArrayList<PointItem> result) {
        if(result != null) {
            PointItem pointItem;
            for(Iterator iterator = result.iterator(); iterator.hasNext(); this.helper.pointItems.add(pointItem)) {
                pointItem = (PointItem)iterator.next();
            }
        }

        this.helper.savePointsToDb(false);
    }
}
