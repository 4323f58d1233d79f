/*
 * Lists downloadable routes held as JSON objects and, when a row's button is pressed, replaces
 * this app's stored routes with the chosen one. getView binds each object's title, description and
 * day count. The button checks RouteDb for existing routes and asks for confirmation before
 * overwriting them. exportRouteToDb sends an analytics event and passes the "points" array to
 * createRoute. createRoute deletes the old routes and their orphaned points, inserts one "Day N"
 * route per day, then calls addPointsToRoute to attach each day's point ids and close the download
 * screen. Route queries and writes are scoped by app_id only when the database version is above 1.
 */
package com.beldario.cityguides1055.map_module.route;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.database.RouteDb;
import com.beldario.cityguides1055.database.RoutePointsDb;
import com.beldario.cityguides1055.helper.Settings;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DownloadRouteAdapter extends BaseAdapter {
	
	Context context;
	/**
	 * One JSON object per route; "points" is cast without checks to a JSONArray whose entries are
	 * per-day JSONArrays of point server ids.
	 */
	JSONArray items;
	EasyTracker easyTracker;
	/**
	 * Filter value for the app_id column, read once from Settings at construction.
	 */
	String appId = "";
	
	public DownloadRouteAdapter(Context context, JSONArray items, EasyTracker easyTracker) {
		this.context = context;
		this.items = items;
		this.easyTracker = easyTracker;
		appId = new Settings().getAppId(context);
	}
	
	static class ViewHolder {
		TextView titleTv;
		TextView descTv;
		TextView countTv;
		Button open;
	}
	
	
	/**
	 * Re-reads the route ids with the same app_id scope the insert used, and pairs day i with the
	 * entry stored under i in the returned SparseArray. If the row count differs from the day
	 * count, nothing is saved and the activity stays open; for example, three days but four route
	 * rows skips every point.
	 */
	private void addPointsToRoute(JSONArray routePointArray) {
		RoutePointSaveHelper routePointSaveHelper = new RoutePointSaveHelper(context);
		RouteDb routeDb = new RouteDb(context);
		SparseArray<HashMap<String, String>> routeArray = null;
		if (routeDb.getVersion() > 1) {
			routeArray = routeDb.query(new String[]{"id"}, 
					"app_id=?", new String[]{appId});
		} else {
			routeArray = routeDb.query(new String[]{"id"});
		}
		routeDb.close();
		
		if (routeArray.size() == routePointArray.size()) {
			for (int i = 0; i < routePointArray.size(); i++) {
				Object ptObj = routePointArray.get(i);
				String routeId = routeArray.get(i).get("id");
				// A null day entry leaves that day's route empty, and null ids inside a day are
				// skipped one by one.
				if (ptObj != null) {
					JSONArray arr = (JSONArray) ptObj;					
					for (int j = 0; j < arr.size(); j++) {						
						Object pointId = arr.get(j);						
						if (pointId != null)
							routePointSaveHelper.savePointByServerId(pointId.toString(), routeId);
					}
				}
			}
			// The download screen is closed only after the matching-count branch has run, and only
			// when it hosts this adapter.
			if (context instanceof DownloadRouteActivity) 
				((DownloadRouteActivity) context).finish();
		}		
	}
	
	/**
	 * A null array returns at once, so an item without "points" leaves the existing routes
	 * untouched. Otherwise the old routes are deleted first, so the NOT IN subquery below sees
	 * only the routes that remain.
	 */
	private void createRoute(JSONArray routePointArray) {
		if (routePointArray != null) {
			RouteDb routeDb = new RouteDb(context);
			if (routeDb.getVersion() > 1) {
				routeDb.delete("app_id=?", 
						new String[]{appId});
			} else {
				routeDb.deleteAll();
			}
			
			// Only the points of the days just deleted go; other apps' days keep theirs.
			RoutePointsDb routePointsDb = new RoutePointsDb(context);
			if (routePointsDb.exists())
				routePointsDb.delete("map_id NOT IN (SELECT id FROM route)", null);
			routePointsDb.close();
			
			// Names are 1-based and inserted in day order: a three-day route yields "Day 1", "Day
			// 2" and "Day 3".
			for (int i = 0; i < routePointArray.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("name", "Day "+(i + 1));
				values.put("type", "user");
				if (routeDb.getVersion() > 1) {
					values.put("app_id", appId);
				}
				routeDb.insert(values);
			}			
			routeDb.close();
			
			// Runs after routeDb is closed; it opens its own RouteDb to read back the new ids.
			addPointsToRoute(routePointArray);
		}
	}
	
	/**
	 * The analytics event is sent on every call, even when item is null and nothing is written.
	 */
	final void exportRouteToDb(final Object item) {
		easyTracker.send(MapBuilder.createEvent("route activity", "download", "download press = "+context.getPackageName(), null).build());
		if (item != null) {
			JSONObject mRouteData = (JSONObject) item;
			String title = null;
			String description = null;
			
			Object titleObj = mRouteData.get("title");
			Object descriptionObj = mRouteData.get("description");
			Object routePointArrayObj = mRouteData.get("points");
			JSONArray routePointArray = null;
			
			if (titleObj != null)
				title = titleObj.toString();
			if (descriptionObj != null)
				description = descriptionObj.toString();
			
			if (routePointArrayObj != null)
				routePointArray = (JSONArray) routePointArrayObj;
			
			//Add route to DB
			createRoute(routePointArray);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Returns null; the click handler takes the row's JSON object straight from items.
	 */
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is built on every bind and not attached to the view, so the child views
		// are looked up again each time.
		final ViewHolder holder = new ViewHolder();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.route_download_item, parent, false);
		}

		holder.titleTv = (TextView) convertView
				.findViewById(R.id.route_download_item_title);
		
		holder.descTv = (TextView) convertView
				.findViewById(R.id.route_download_item_desc);
		
		holder.countTv = (TextView) convertView
				.findViewById(R.id.route_download_item_count);	
		
		holder.open = (Button) convertView.findViewById(R.id.route_download_item_open);
		holder.open.setBackgroundColor(new ThemeColorHelper(context).getMainColor());
		
		final Object item = items.get(position);
		if (item != null) {
			JSONObject mRouteData = (JSONObject) item;
			Object title = mRouteData.get("title");
			if (title != null)
				holder.titleTv.setText(title.toString());
			
			Object description = mRouteData.get("description");
			if (description != null)
				holder.descTv.setText(description.toString());
			
			Object points = mRouteData.get("points");
			if (points != null) {
				JSONArray arr = (JSONArray) points;
				// The day count is the length of "points"; for example, three per-day arrays show
				// "Total days: 3".
				holder.countTv.setText("Total days: "+arr.size());
			}
		}		
		
		holder.open.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				RouteDb routeDb = new RouteDb(context);
				routeDb.open();
				SparseArray<HashMap<String, String>> routeArray = null;
				if (routeDb.getVersion() > 1) {
					routeArray = routeDb.query(new String[]{"id"}, 
							"app_id=?", new String[]{appId});
				} else {
					routeArray = routeDb.query(new String[]{"id"});
				}
				routeDb.close();
				
				// Any existing route for this app triggers a confirmation, because exporting
				// deletes them all; cancelling leaves the database as it is.
				if (routeArray.size() > 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setMessage(context.getString(R.string.your_route_will_deleted));	
										
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							exportRouteToDb(item);
						}
					});
						
					alert.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							//Do nothing 
						}
					});
					alert.show();
				} else {
					exportRouteToDb(item);					
				}
			}
		});
		
		return convertView;
	}	
}
