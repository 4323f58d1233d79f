/*
 * Long-click handler on a route point that asks for confirmation before deleting it. It keeps the
 * point's index in the route order, the map view and the GoogleMap. The OK handler
 * InfoWindowHelper$9$1 reads these back through this object to delete the point and redraw.
 */
package com.beldario.cityguides1055.map_module;

import android.app.AlertDialog;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides1055.R;

class InfoWindowHelper$9 implements View.OnLongClickListener {
    final InfoWindowHelper helper;
    final int currentOrder;
    final View mapView;
    final GoogleMap googleMap;

    InfoWindowHelper$9(InfoWindowHelper helper, int currentOrder, View mapView, GoogleMap googleMap) {
        this.helper = helper;
        this.currentOrder = currentOrder;
        this.mapView = mapView;
        this.googleMap = googleMap;
    }

    @Override
    public boolean onLongClick(View v) {

       	AlertDialog.Builder alert = new AlertDialog.Builder(helper.superMapActivity);
	    alert.setMessage(helper.superMapActivity.getString(R.string.default_delete) + "?");

	    alert.setPositiveButton(helper.superMapActivity.getString(R.string.default_ok), new InfoWindowHelper$9$1(this));
	    alert.setNegativeButton(helper.superMapActivity.getString(R.string.default_cancel), new InfoWindowHelper$9$2(this));
			    
	    alert.show();

	    // Returning true consumes the long press, so no ordinary click follows it.
	    return true;
	}
}
