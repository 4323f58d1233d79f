package com.beldario.cityguides1055.map_module.route;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.cityguides1055.R;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Points of one day in RouteMapActivity's list, in my_order order: number, name and the distance
 * to the next point (metres in route_points.distance, shown in km).
 */
public class RouteItemsAdapter extends BaseAdapter {

	RouteMapActivity activity;
	SparseArray<HashMap<String, String>> data;

	public RouteItemsAdapter(RouteMapActivity activity, SparseArray<HashMap<String, String>> data) {
		this.activity = activity;
		this.data = data;
	}

	// reads the day's points again, so new points, a new order and new distances show
	public void refreshListView() {
		data = activity.getAllMarkers();
		notifyDataSetChanged();
	}

	public void updateData(SparseArray<HashMap<String, String>> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.route_items_adapter, parent, false);
		}
		HashMap<String, String> item = data.get(position);

		((TextView) convertView.findViewById(R.id.route_items_adapter_order)).setText("" + (position + 1));
		((TextView) convertView.findViewById(R.id.route_items_adapter_name)).setText(item.get("name"));

		// the last point has no next point; a leg that could not be routed has no distance
		String distanceText = "";
		if (position + 1 < data.size()) {
			try {
				distanceText = new DecimalFormat("#.##").format(Double.parseDouble(item.get("distance")) / 1000) + " km";
			} catch (Exception e) {
			}
		}
		((TextView) convertView.findViewById(R.id.route_items_adapter_distance)).setText(distanceText);

		return convertView;
	}
}
