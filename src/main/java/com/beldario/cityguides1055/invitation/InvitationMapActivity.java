/*
 * Map activity that lists saved coupons, either all of them or only favourites, depending on the
 * launching intent's "is_favorites_only" extra. onCreate reads that flag before the superclass
 * onCreate runs, so it is already set for anything that runs during super.onCreate. Coupons are
 * read from CouponsDb, newest first, into the inherited data field. setMyAdapter wraps that data
 * in an InvitationAdapter and attaches it to lv, and onResume re-queries through refreshMarkers.
 * The options menu opens either a favourites-only copy of this activity or the notification
 * settings screen.
 */
package com.beldario.cityguides1055.invitation;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CouponsDb;
import com.beldario.cityguides1055.map_module.CircleSmallView;
import com.beldario.cityguides1055.map_module.CircleView;
import com.beldario.cityguides1055.map_module.SuperMapActivity;

import java.util.HashMap;

/**
 * Карта купонов
 */
public class InvitationMapActivity extends SuperMapActivity {

    final String TAG = "InvitationMapActivity";

    Location location;
    /**
     * Stays null until setMyAdapter finds at least one row; refreshMarkers tries again on each
     * resume, and getMarkersAdapter tolerates it.
     */
    InvitationAdapter adapter;

    /**
     *  Открывать только избранное или все
     */
    boolean isFavoritesOnly = false;

    /**
     * Обновить данные адаптера маркеров
     */
    protected void refreshMarkers() {
        // Without an adapter the rows are read again and setMyAdapter builds one once there are any.
        if (adapter != null) {
            adapter.updateData(getAllMarkers());
        } else {
            getAllMarkers();
            setMyAdapter(myLocationManager.getLocation(), circleView, firstSmallCircle);
        }
    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        // A new CouponsDb is opened on every call and closed before returning, so no connection is
        // held between refreshes.
        CouponsDb couponsDb = new CouponsDb(this);
        if (!couponsDb.isOpen()) {
            couponsDb.open();
        }

        // Both queries sort by coupon_add_date descending, so the newest coupons come first;
        // favourites are the rows whose is_favorite is "1".
        if (!isFavoritesOnly) {
            data = couponsDb.query(couponsDb.columns, "coupon_add_date DESC");
        }
        else {
            data = couponsDb.query(couponsDb.columns, "is_favorite=?", new String[]{"1"}, "coupon_add_date DESC");
        }

        couponsDb.close();

        // The result is also kept in the inherited data field, which setMyAdapter reads.
        return data;
    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        return adapter;
    }

    /**
     * Показать окошко с информацией о точке
     * @param data Информация о точке
     * @param markerView Маркер
     * @param map Экземпляр карты
     */
    @Override
    protected void showInfoWindow(HashMap<String, String> data, View markerView, GoogleMap map) {
        // Circles are hidden only when a helper exists to show the window.
        if (infoWindowHelper != null) {
            infoWindowHelper.showInfoWindow(data, markerView, map);

            // Спрятать круги
            hideCircles();
        }
    }

    /**
     *  Спрятать окно с информацией
     */
    @Override
    protected void hideInfoWindow() {
        if (infoWindowHelper != null) {
            infoWindowHelper.hideInfoWindow();
        }
    }

    /**
     * Открыть настройки уведомлений
     */
    private void openNotificationSettings() {
        Intent intent = new Intent(this, NotificationSettingsActivity.class);

        // Из настроек
        intent.putExtra("from_settings", true);

        // Вызвать активити
        startActivity(intent);
    }

    /**
     * Открыть избранное
     */
    private void openFavorites() {
        // Starts a new instance of this same activity rather than filtering in place; the new
        // instance's onCreate reads the extra.
        Intent intent = new Intent(this, InvitationMapActivity.class);

        // Только избранное
        intent.putExtra("is_favorites_only", true);

        // Вызвать активити
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.coupons_favorite: {
                openFavorites();
                return true;
            }

            case R.id.coupons_settings: {
                openNotificationSettings();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The favourites-only instance gets no coupon menu, so favourites and settings can't be
        // opened again from it.
        if (!isFavoritesOnly) {
            getMenuInflater().inflate(R.menu.coupons, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setMyAdapter(Location location, CircleView circleView, CircleSmallView circleSmallView) {
        this.location = location;

        // With no rows the adapter stays null and the list gets no adapter, but the empty-text
        // check below still runs.
        if (data != null && data.size() > 0) {
            hideCircles();
            showBigCircle(1);

            // Задать адаптер с данными списку
            adapter = new InvitationAdapter(this, data);

            if (lv != null) {
                lv.setAdapter(adapter);
            }
        }

        if (mapListViewFragment != null) {
            mapListViewFragment.checkNoItemsText();
        }
    }

    /**
     * Установить заголовок на актион бар
     */
    @Override
    public void setActionBarTitle() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (isFavoritesOnly) {
                actionBar.setTitle(getString(R.string.default_favorite));
            }
            else {
                actionBar.setTitle(getString(R.string.coupons_and_flyers));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Показывать только избранное
        isFavoritesOnly = getIntent().getBooleanExtra("is_favorites_only", false);

        Log.d(TAG, "isFavoritesOnly = " + isFavoritesOnly);

        // super.onCreate runs only after isFavoritesOnly is set, so the title, the menu and the
        // query all see the right mode.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-queries on every resume, so rows written while the activity was in the background
        // appear when it comes back.
        refreshMarkers();
    }
}
