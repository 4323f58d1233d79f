/*
 * Handles DownloadManager broadcasts for a map file download. On completion it checks the status
 * of the download id held by DownloadHelper. On success it updates the settings screen's vector
 * button when shown there. It then unzips in a running SuperMapActivity or through UnZipService,
 * and unregisters itself; after a failure it resets the settings button and unregisters too.
 * Each outcome is reported as an event to easyTracker.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.helper.DownloadHelper;
import com.beldario.cityguides1055.preferences.SettingsActivity;

public class MapForgeDownloadReceiver extends BroadcastReceiver
{

	Activity activity;
	DownloadHelper downloadHelper;
	String mapFileName;
	EasyTracker easyTracker;
	final String LOG_TAG = "MapForgeReceiver";

	
	/**
	 * onReceive needs the fields set by the other constructor; with this one they stay null.
	 */
	public MapForgeDownloadReceiver() {}
	
	/**
	 * activity must be the context that registered this receiver, because the success paths call
	 * activity.unregisterReceiver(this).
	 */
	public MapForgeDownloadReceiver(Activity activity, DownloadHelper downloadHelper, String mapFileName)
	{
		this.activity = activity;
		this.downloadHelper = downloadHelper;
		this.mapFileName = mapFileName;
		
		easyTracker = EasyTracker.getInstance(this.activity);
	}

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    
    Log.d(LOG_TAG, "ACTION");

    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
    {
      Log.d(LOG_TAG, "Download complete");

      DownloadManager.Query query = new DownloadManager.Query();
      // The id comes from downloadHelper.getEnqueue(0), not from the broadcast extras, so any
      // completed download triggers a check of that one.
      long enqueue = downloadHelper.getEnqueue(0);
      Log.d(LOG_TAG, "enqueue= " + enqueue); 
      query.setFilterById(enqueue);
      Cursor c = downloadHelper.getDownloadManager().query(query);

      if (c.moveToFirst())
      {
        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        Log.d(LOG_TAG, "columnIndex= " + columnIndex);
        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex))
        {
        	
    		easyTracker.send(MapBuilder.createEvent("map", "vector", "end download success", null).build());

        	if(activity instanceof SettingsActivity){
        		
    			SettingsActivity settingsActivity = (SettingsActivity) activity;

    			if(settingsActivity.vectorButton != null){
    				settingsActivity.vectorButton.setType("startDownload", 100);
    				settingsActivity.updateVectorButton();
    			}
    			
        	}
        	
        	if (activity instanceof SuperMapActivity){	        		
        		
    			SuperMapActivity mapActivity = (SuperMapActivity) activity;

        		// The activity unzips only while the fragment exists and is not stopped;
        		// otherwise, and for a SettingsActivity, control falls through to the service.
        		if(mapActivity.mapOsmForgeFragment != null && !mapActivity.mapOsmForgeFragment.isFragmentStopped){
    				
            		easyTracker.send(MapBuilder.createEvent("map", "vector", "start unzip through activity", null).build());

                	mapActivity.startUnzip();
                	this.activity.unregisterReceiver(this);
                	c.close();
                	
                	// Returning here keeps the service from also starting and avoids a second
                	// unregisterReceiver, which would throw IllegalArgumentException.
                	return;
            		
            	}
        		
        	}	        		
        	
    		easyTracker.send(MapBuilder.createEvent("map", "vector", "start unzip through service", null).build());

    		Intent unzipServiceIntent = new Intent(activity, UnZipService.class);
    		unzipServiceIntent.putExtra("mapFileName", this.mapFileName);
        	activity.startService(unzipServiceIntent);
        	
	        this.activity.unregisterReceiver(this);

        }else{
        	
    		// After a failed download the settings button offers the download again, and the next
    		// download registers a new receiver.
    		easyTracker.send(MapBuilder.createEvent("map", "vector", "end download with error", null).build());
    		if (activity instanceof SettingsActivity) {
    			((SettingsActivity) activity).updateVectorButton();
    		}
    		this.activity.unregisterReceiver(this);

        }
        
      }else{
  		easyTracker.send(MapBuilder.createEvent("map", "vector", "end download, cursor is null", null).build());
      }
      c.close();
      
    }
    if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
    	Log.d(LOG_TAG, "ACTION_NOTIFICATION_CLICKED");
    }
    
  }


}
