/*
 * Lists favorite markers, already sorted with distances, and lets the user pick one to add to a
 * route. The constructor resolves one map name from the first marker's map_id and shows it as the
 * type label on every row. For each row, getView looks up the marker by server_id in RoutePointsDb
 * and then its route in RouteDb. It shows the route's name on a gray button, or an add prompt when
 * the marker is on no route. Tapping a row calls open, which either returns the marker's
 * coordinates and server id to the calling activity and finishes it, or warns that the point is
 * already on a route.
 */
package com.beldario.cityguides1055.map_module.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.database.MapListDb;
import com.beldario.cityguides1055.database.RouteDb;
import com.beldario.cityguides1055.database.RoutePointsDb;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.map_module.FavoriteHelper;
import com.beldario.cityguides1055.map_module.MarkersSorted;
import com.beldario.cityguides1055.map_module.SuperMapActivity;

import java.util.HashMap;
import java.util.Locale;

public class FavoriteRouteAdapter extends BaseAdapter {

	final String LOG_TAG = "MarkersAdapter";
	Context context;
	/**
	 * Rows in display order; getCount reads its length, so it must be non-null once the list asks
	 * for rows.
	 */
	MarkersSorted[] array;
	/**
	 * Shared by every row; it stays empty when the map table is missing, the array is null or
	 * empty, or the first marker has no map_id.
	 */
	String itemTypeText = "";
	int mainColor;
	String appId = "";
	FavoriteHelper favoriteHelper;
	EasyTracker easyTracker;

	public FavoriteRouteAdapter(Context context, MarkersSorted[] array,
			EasyTracker easyTracker) {
		this.context = context;
		this.array = array;
		this.easyTracker = easyTracker;
		mainColor = new ThemeColorHelper(this.context).getMainColor();

		appId = new Settings().getAppId(this.context);
		// for item type
		MapListDb mapListDb = new MapListDb(this.context,
				new Settings().getDbFileName(this.context));
		String mapId;

		if (this.array != null && this.array.length > 0) {
			mapId = this.array[0].item.get("map_id");
		} else {
			mapId = "";
		}
		if (mapListDb.exists() && mapId != null && !mapId.equals("")) {
			SparseArray<HashMap<String, String>> mapNameArray = mapListDb
					.query(new String[] { "map_name" },
							"map_id=?", new String[] { mapId },
							null, null, null, null);
			mapListDb.close();

			if (mapNameArray != null && mapNameArray.size() > 0)
				itemTypeText = mapNameArray.get(0).get("map_name");
		}
		favoriteHelper = new FavoriteHelper(this.context);
	}

	static class ViewHolder {
		TextView title;
		TextView cite;
		ImageView icon;
		TextView itemType;
		TextView open;

		TextView routeNumber;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.favorite_route_adapter,
					parent, false);
		}

		holder.title = (TextView) convertView
				.findViewById(R.id.favorite_route_adapter_title);
		holder.cite = (TextView) convertView
				.findViewById(R.id.favorite_route_adapter_cite);
		holder.itemType = (TextView) convertView
				.findViewById(R.id.favorite_route_adapter_type);
		holder.icon = (ImageView) convertView
				.findViewById(R.id.favorite_route_adapter_icon);
		holder.open = (TextView) convertView
				.findViewById(R.id.favorite_route_adapter_add);

		holder.routeNumber = (TextView) convertView
				.findViewById(R.id.favorite_route_adapter_route_number);

		final HashMap<String, String> item = array[position].item;
		// Resetting to the theme color on each bind undoes the gray a recycled row may have
		// received for a point already on a route.
		holder.open.setBackgroundColor(mainColor);
		// for title
		Object titleObj = item.get("name");
		if (titleObj != null)
			holder.title.setText(titleObj.toString());

		// for Distance
		if (array[position].distance != 0) {
			if (Locale.getDefault().getCountry().equals("US")
					|| Locale.getDefault().getCountry().equals("GB")) {
				float miles = (float) (array[position].distance / 1.609344);
				holder.cite.setText(String.format("%.2f", miles) + " "
						+ context.getString(R.string.default_mills));
			} else {
				holder.cite.setText(String.format("%.2f",
						array[position].distance)
						+ " "
						+ context.getString(R.string.default_kilometers));
			}
			holder.cite.setTextColor(mainColor);
		}

		RoutePointsDb routePointsDb = new RoutePointsDb(context);
		routePointsDb.open();
		// These queries run on every bind, so the labels reflect route changes whenever the list
		// is redrawn.
		SparseArray<HashMap<String, String>> routePointArray = routePointsDb
				.query(new String[] { "map_id" },
						"server_id=?",
						new String[] { item
								.get("server_id") });
		if (routePointArray.size() > 0) {
			HashMap<String, String> map = routePointArray
					.get(0);
			RouteDb routeDb = new RouteDb(context);
			SparseArray<HashMap<String, String>> routeArray = null;
			// The app_id filter depends on the route points database version, not on RouteDb's own
			// version.
			if (routePointsDb.getVersion() > 1) {
				routeArray = routeDb.query(
						new String[] { "name" },
						"id=? AND app_id=?",
						new String[] { map.get("map_id"),
								appId });
			} else {
				routeArray = routeDb.query(
						new String[] { "name" },
						"id=?",
						new String[] { map.get("map_id") });
			}
			routeDb.close();
			// A point whose route row is gone or belongs to another app shows no route name.
			if (routeArray.size() > 0) {
			holder.routeNumber.setText(routeArray.get(0)
					.get("name").toUpperCase());
			holder.open.setText(routeArray.get(0).get("name")
					.toUpperCase());
			holder.open.setBackgroundColor(Color.GRAY);
			}
		} else {
			// No point row for this server_id means the marker is on no route, so the button
			// offers to add it.
			holder.routeNumber.setText(context.getString(R.string.no_route).toUpperCase());
			holder.open.setText(context.getString(R.string.default_add));
		}
		routePointsDb.close();

		// for Icon
		String icon_url = item.get("icon_url");
		// Picasso shows the placeholder while loading; rows without a URL hide the icon entirely
		// with GONE.
		if (icon_url != null && !icon_url.equals("")) {
			holder.icon.setVisibility(View.VISIBLE);
			Picasso.with(context).load(icon_url)
					.placeholder(R.drawable.ic_noimage_small).into(holder.icon);
		} else {
			holder.icon.setVisibility(View.GONE);
		}
		// for item type
		if (itemTypeText != null && !itemTypeText.equals("")) {
			holder.itemType.setText(itemTypeText);
		} else {
			holder.itemType.setText("");
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				open(item);
			}
		});
		return convertView;
	}

	/**
	 * Swaps in a newly sorted array; getView queries the databases again, so the route labels are
	 * refreshed too.
	 */
	public void refreshListView(MarkersSorted[] markersSorted) {
		array = markersSorted;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return array.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	
	/**
	 * The host activity's trigger is saved before the check, whichever branch follows.
	 */
	final void open(HashMap<String, String> item) {		
		if (context instanceof SuperMapActivity)
			((SuperMapActivity) context).saveMapTriggerForAddPointToRoute();
		
		RoutePointsDb routePointsDb = new RoutePointsDb(context);
		SparseArray<HashMap<String, String>> routePointArray = routePointsDb.query(new String[]{"id"}, 
				"server_id=?", new String[]{item.get("server_id")});
		
		// Only markers with no route point row are returned. The context must be an Activity, and
		// latitude and longitude must parse as floats or Float.valueOf throws. The caller receives
		// them under "latitude", "longitude" and "search_server_id" with RESULT_OK.
		if (routePointArray.size() == 0) {
			easyTracker.send(MapBuilder.createEvent("route activity", "add", "add from list", null).build());
			Intent intent = new Intent();
			intent.putExtra("latitude", Float.valueOf(item.get("latitude")));
			intent.putExtra("longitude", Float.valueOf(item.get("longitude")));
			intent.putExtra("search_server_id", item.get("server_id"));
			
			Activity ac = (Activity) context;
			ac.setResult(Activity.RESULT_OK, intent);
			ac.finish();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setMessage(context.getString(R.string.point_already_added_to_route));

			// The OK button only dismisses the dialog; nothing is changed.
			alert.setPositiveButton(context.getString(R.string.default_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});

			alert.show();
		}
	}
}
