/*
 * Fragment that shows the map's point list inside a SuperMapActivity host. When its view is built,
 * it connects the host's ListView, scroll listener and adapter. The host is captured in onAttach,
 * and every method reads its data, adapters, location manager and preferences directly. The sort
 * menu items store a sort type, and applySort then rebuilds whichever adapter the host type owns
 * and reloads all markers. checkNoItemsText toggles the empty-list tip and, on route screens, the
 * add button; onPause hands the switcher layout back through the scroll listener.
 */
package com.beldario.cityguides1055.map_module;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides1055.map_module.route.AttractionsRouteMapActivity;
import com.beldario.cityguides1055.map_module.route.FavoriteRouteAdapter;
import com.beldario.cityguides1055.map_module.route.RouteMapActivity;
import com.beldario.cityguides1055.theme.ThemeColorHelper;

import java.lang.reflect.Field;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MapListViewFragment extends Fragment {

	final String LOG_TAG = "MapListViewFragment";
	/**
	 * Assigned in onCreateView and used again in onPause to restore the host's switcher layout.
	 */
	private ListViewListener listViewListener;
	SuperMapActivity superMapActivity;
	TextView noItemsInList;
	/**
	 * Kept between onCreateView calls so that an earlier root can be removed from its old parent
	 * before a new one is inflated.
	 */
	View view;

	/**
	 * Each matching host type gets its adapter refreshed with the host data re-sorted around the
	 * current location. The checks are separate ifs, so a host matching several types is refreshed
	 * once per match. getAllMarkers runs afterwards in every case, even when no adapter was
	 * refreshed.
	 */
	private void applySort() {
		if (superMapActivity instanceof AttractionsRouteMapActivity) {
			FavoriteRouteAdapter favoriteRouteAdapter = ((AttractionsRouteMapActivity) superMapActivity).markersAdapter;
			if (favoriteRouteAdapter != null)
				favoriteRouteAdapter.refreshListView(superMapActivity.mapHelper.sortData(superMapActivity.myLocationManager.getLocation(), superMapActivity.data));
		}
		if (superMapActivity instanceof MapActivity) {
			MarkersAdapter markersAdapter = ((MapActivity) superMapActivity).markersAdapter;
			if (markersAdapter != null)
				markersAdapter.refreshListView(superMapActivity.mapHelper.sortData(superMapActivity.myLocationManager.getLocation(), superMapActivity.data));
		}
		if (superMapActivity instanceof EasyMapActivity) {
			MarkersAdapter markersAdapter = ((EasyMapActivity) superMapActivity).markersAdapter;
			if (markersAdapter != null)
				markersAdapter.refreshListView(superMapActivity.mapHelper.sortData(superMapActivity.myLocationManager.getLocation(), superMapActivity.data));
		}
		superMapActivity.getAllMarkers();
	}

	/**
	 * метод для проверки наличия элементов в основном списке и, если список пуст, показа подсказки.
	 * +закраска кнопки добавления в режиме маршрута+
	 */
	public void checkNoItemsText() {
		if (view == null) {
			return;
		}
		LinearLayout userListPopup = (LinearLayout) view.findViewById(R.id.map_listview_tip_layout);
		Button addButton = (Button) view.findViewById(R.id.map_listview_add_button);
		// A null list and an empty list both count as empty and show the tip.
		if (superMapActivity.data != null && superMapActivity.data.size() > 0) {
			userListPopup.setVisibility(View.GONE);
		} else {
			userListPopup.setVisibility(View.VISIBLE);
		// The add button is set up only when the list is empty and the host is a route screen;
		// otherwise its visibility stays as the layout defines it.
		if (superMapActivity instanceof RouteMapActivity) {
			addButton.setBackgroundColor(new ThemeColorHelper(superMapActivity).getTitleColor());
			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((RouteMapActivity)superMapActivity).showDialog();
				}
			});
			// Only a Russian default locale replaces the tip text; other languages keep whatever
			// text the view already holds.
			if (Locale.getDefault().getLanguage().equals("ru")) {
				noItemsInList
						.setText("Здесь Вы можете добавлять точки к Вашему маршруту и выставлять порядок их обхода. Точки могут быть добавлены из каталога достопримечательностей или из Избранного. Если Вы хотите добавить свою точку (например по координатам), сначала добавьте ее в Избранное. Чтобы удалить добавленную точку, выполните длительное нажатие.");
			}
		}
		}
	}

	public void hideNoItemText() {
		// noItemsInList is only set in onCreateView, so a call made before the view exists does
		// nothing.
		if (noItemsInList != null)
			noItemsInList.setVisibility(View.GONE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Every later method uses this reference; a host that is not a SuperMapActivity makes this
		// cast throw ClassCastException.
		this.superMapActivity = (SuperMapActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView");
		setHasOptionsMenu(true);

		if (this.view != null) {
			ViewGroup parent = (ViewGroup) this.view.getParent();
			if (parent != null) {
				parent.removeView(this.view);
			}
		}

		view = inflater.inflate(R.layout.map_listview, container, false);
		noItemsInList = (TextView) view.findViewById(R.id.map_listView_no_user_markers_tip);
		superMapActivity.lv = (ListView) view.findViewById(R.id.map_listView);
		listViewListener = new ListViewListener(superMapActivity.switcherLayout);
		superMapActivity.lv.setOnScrollListener(listViewListener);
		superMapActivity.setMyAdapter(superMapActivity.myLocationManager.getLocation(), superMapActivity.circleView, superMapActivity.firstSmallCircle);
		// checkNoItemsText reads view, so it has to follow the inflation above.
		checkNoItemsText();
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Sets the support Fragment's private mChildFragmentManager field to null by
			// reflection after detaching. If the field is absent under that name or cannot be
			// written, the failure is rethrown as a RuntimeException and the detach crashes.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e1) {
			throw new RuntimeException(e1);
		} catch (IllegalAccessException e2) {
			throw new RuntimeException(e2);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		listViewListener.restoreSwitcherLayout();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sort by name stores 1 and sort by distance stores 0 under maplist_sort_type before
		// applySort runs, so the new type is saved before the list is rebuilt. Returning true
		// marks the item as handled; other items go to the base class.
		switch (item.getItemId()) {
		case R.id.map_favorite_list_action_bar_sort_by_name:
			superMapActivity.myPreferencesManager.saveIntPreferences("maplist_sort_type", 1);
			superMapActivity.easyTracker.send(MapBuilder.createEvent("map list", "sort", "sort by name", null).build());
			applySort();
			return true;
		case R.id.map_favorite_list_action_bar_sort_by_distance:
			superMapActivity.myPreferencesManager.saveIntPreferences("maplist_sort_type", 0);
			superMapActivity.easyTracker.send(MapBuilder.createEvent("map list", "sort", "sort by distance", null).build());
			applySort();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
