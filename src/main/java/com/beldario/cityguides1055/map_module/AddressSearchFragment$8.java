/*
 * Runs the offline address search off the UI thread and shows its results. onPreExecute hides the
 * hint and shows the loader. doInBackground opens the address database from the main database
 * file, searches through its virtual table if that exists or else through the fallback search,
 * then closes it. onPostExecute hides the loader, orders the rows against the user's current
 * location and fills the list with the adapter that matches the row format, or calls setError when
 * nothing came back.
 */
package com.beldario.cityguides1055.map_module;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.beldario.cityguides1055.database.AddressSearchVirtualDb;
import com.beldario.cityguides1055.helper.MyPreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;

class AddressSearchFragment$8 extends AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>
{
    final AddressSearchFragment this$0;

    AddressSearchFragment$8(AddressSearchFragment addresssearchfragment)
    {
    	this$0 = addresssearchfragment;
    }

    @Override
    protected SparseArray<HashMap<String, String>> doInBackground(Void avoid[])
    {
    	SparseArray<HashMap<String, String>> sparsearray;
    	
        // A fresh database helper is opened for every run and closed after whichever search branch
        // ran.
        AddressSearchVirtualDb addresssearchvirtualdb = new AddressSearchVirtualDb(this$0.searchActivity, this$0.searchActivity.mainDbFileName);
        
        if (addresssearchvirtualdb.virtualTableExists()) {
        	sparsearray = this$0.searchByAddressOfflineVirtualTableExisting(addresssearchvirtualdb);
        }// if (addresssearchvirtualdb.virtualTableExists())

        else {
        	sparsearray = this$0.searchAddressOfflineWithoutVirtualTable();
        }//if virtual table don't exists
        addresssearchvirtualdb.close();
        return sparsearray;
    }

    @Override
    protected void onPostExecute(SparseArray<HashMap<String, String>> sparsearray)
    {
        // The loader is hidden first, so it disappears on success and on error alike.
        this$0.loader.setVisibility(View.GONE);
        MyPreferencesManager mypreferencesmanager = new MyPreferencesManager(this$0.searchActivity);
        MapHelper maphelper = new MapHelper(mypreferencesmanager);
        if(sparsearray != null && sparsearray.size() > 0) {
            // rows from the app's own address table carry "msa_address"
            if(sparsearray.get(0).get("msa_address") != null)
            {
                ArrayList<HashMap<String, String>> arraylist;
                Log.d("AddressSearchFragment", (new StringBuilder("result.size() = " )).append(sparsearray.size()).toString());
                // sortData turns the sparse array into a list ordered against the current
                // location, which is the form both adapters take.
                arraylist = maphelper.sortData(this$0.searchActivity.myLocationManager.getLocation(), sparsearray);
                SearchAddressOwnTableAdapter searchAddressOfflineAdapter
                	= new SearchAddressOwnTableAdapter(this$0.searchActivity, arraylist );
                this$0.listView.setAdapter(searchAddressOfflineAdapter);
                
            }
            else {
                SearchAddressOfflineAdapter offlineadapter;
                ArrayList<HashMap<String, String>> arraylist = maphelper.sortData(this$0.searchActivity.myLocationManager.getLocation(), sparsearray);
                offlineadapter = new SearchAddressOfflineAdapter(this$0.searchActivity, arraylist);
                this$0.listView.setAdapter(offlineadapter);
            }
        }//sparsearray != null && sparsearray.size() > 0
        else {
        	this$0.setError();
        }
    }

    @Override
    protected void onPreExecute()
    {
        if(this$0.hintView != null) {
        	this$0.hintView.setVisibility(View.GONE);
        }//hintView != null
        this$0.loader.setVisibility(View.VISIBLE);
    }
    
}
