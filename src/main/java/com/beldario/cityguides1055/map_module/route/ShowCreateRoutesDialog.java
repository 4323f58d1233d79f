/*
 * Shows a dialog with a number picker (1 to 31) and makes the number of user routes in RouteDb
 * match the chosen number, one route per day. The picker listener keeps pickerValue current. On OK
 * the code reads the current user routes, then either inserts the missing "Day N" rows, or asks
 * before deleting surplus routes together with their RoutePointsDb points, or changes nothing when
 * the counts already match. Each finished path closes the database, dismisses the dialog and calls
 * update so a RouteActivity host reloads its list.
 */
package com.beldario.cityguides1055.map_module.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.RouteDb;
import com.beldario.cityguides1055.database.RoutePointsDb;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.helper.SubActivity;

import java.util.HashMap;

public class ShowCreateRoutesDialog
{
	Activity activity;
	/**
	 * Starts at 1, the picker's minimum, because the change listener only fires when the wheel
	 * moves; pressing OK without scrolling therefore asks for one day.
	 */
	int pickerValue = 1;
	
	final String LOG_TAG = "ShowCreateRoutesDialog";
	
	/**
	 * Columns read from RouteDb; id is later used to delete a route and the points that belong to
	 * it.
	 */
	final String[] col = { "name", "type", "id" }; 
	String appId = "";
	
	public ShowCreateRoutesDialog(Activity activity) 
	{
		this.activity = activity;
		Settings settings = new Settings();
		// Used to scope user routes to this app when the database version is above 1.
		appId = settings.getAppId(activity);
		
	}
	
	final void update()
	{
		// Only a RouteActivity host has a list to refresh; any other host is left alone.
		if(activity instanceof RouteActivity)
		{
			((RouteActivity)activity).updateAdapter();
		}

	}
	
	public void showPicker()
	{
		final Dialog dialog = new Dialog(activity);
		dialog.setTitle(activity.getString(R.string.enter_number_routes));
		dialog.setContentView(R.layout.route_dialog);
		
		Button ok = (Button) dialog.findViewById(R.id.route_dialog_ok);
		Button cancel = (Button) dialog.findViewById(R.id.route_dialog_cancel);
		
		NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.route_dialog_picker);
		picker.setMaxValue(31);
		picker.setMinValue(1);
		// With wrapping off, scrolling past 31 stops there instead of jumping back to 1.
		picker.setWrapSelectorWheel(false);
		
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				pickerValue = newVal;
				
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {
			
			// Held as a field of the listener, not a local, so the confirmation handler below can
			// reassign it while deleting.
			SparseArray<HashMap<String, String>> currUserRoutes;
			
			@Override
			public void onClick(View v) 
			{
				if(activity instanceof SubActivity)
				{
					((SubActivity)activity).easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "picker ok press", null).build());
				}
				
				//adding new routes
				final RouteDb database = new RouteDb(activity);
				// Databases above version 1 filter user routes by app id; version 1 filters by
				// type only.
				if(database.getVersion() > 1)
				{
					currUserRoutes = database.query(col, "type=? AND app_id=?", new String[]{ "user", appId });
				}
				else
				{
					currUserRoutes = database.query(col, "type=?", new String[]{ "user" });
				}
				
				// Grow branch: with 3 existing routes and pickerValue 5, delta is 2 and rows "Day
				// 4" and "Day 5" are inserted. Equal counts match no branch and fall through to
				// the close steps at the end.
				if(currUserRoutes.size() > 0 && currUserRoutes.size() < pickerValue)
				{
					int delta = pickerValue - currUserRoutes.size();
					for(int i = 0; i < delta; i++)
					{
						ContentValues values = new ContentValues();
						values.put("name", "Day " + (currUserRoutes.size() + i + 1));
						values.put("type", "user");
						// app_id is written under the same version check as the query, so new rows
						// appear in later filtered queries.
						if(database.getVersion() > 1)
							values.put("app_id", appId);
						
						database.insert(values);
					}
				}
				else if(currUserRoutes.size() > 0 && currUserRoutes.size() > pickerValue)
				{
					//delete days
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					// With 3 routes and pickerValue 1 the message reads "Remove 2 days?".
					builder.setMessage("The new number of days is less than the current one. Remove " 
								+ (currUserRoutes.size() - pickerValue) + " days?");
					builder.setPositiveButton(activity.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							
							int count = currUserRoutes.size() - pickerValue;
							for(int s = 0; s < count; s++)
							{
								// Takes the entry under key size()-1 of the latest query; the
								// query is rerun after each delete so the next pass sees the
								// shortened list.
								String id = currUserRoutes.get(currUserRoutes.size() - 1).get("id");
								
								Log.d(LOG_TAG, "Route id= " + id);
								
								//удаление точек, относящихся к определенному маршруту
								database.delete("id=?", new String[]{ id });
								RoutePointsDb db = new RoutePointsDb(activity);
								// Points are removed by map_id so none remain attached to the
								// deleted route.
								db.delete("map_id=?", new String[]{ id });
								db.closeDatabase();
								
								//обновление всего списка маршрутов, после удаления каждого из них
								if(database.getVersion() > 1)
								{
									currUserRoutes = database.query(col, "type=? AND app_id=?", new String[]{ "user", appId });
								}
								else
								{
									currUserRoutes = database.query(col, "type=?", new String[]{ "user" });
								}
										
							}
							dialog.dismiss(); //для пикера
							database.closeDatabase();
							
							update();
						}
					});
					builder.setNegativeButton(activity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							dialog.dismiss(); //для пикера
							database.closeDatabase();
							
							update();
							
						}
					});
					builder.show();
					
					// Returns before the shared close steps, so the picker dialog and the database
					// stay open until one of the confirmation buttons closes them.
					return;
				}
				else if(currUserRoutes.size() == 0)
				{
					// No user routes yet: creates Day 1 through Day pickerValue.
					for(int i = 0; i < pickerValue; i++)
					{
						ContentValues values = new ContentValues();
						values.put("name", "Day " + (i + 1));
						values.put("type", "user");
						if(database.getVersion() > 1)
							values.put("app_id", appId);
						
						database.insert(values);
					}
				}
				
				dialog.dismiss();
				database.closeDatabase();
				update();
				
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		
		dialog.show();
	}

}
