/*
 * Click handler that opens RouteContactActivity for the item an InfoWindowHelper is showing,
 * passing the item's id as an Integer and its map_id as a String.
 */
package com.beldario.cityguides1055.map_module;

import android.content.Intent;
import android.view.View;

import com.beldario.cityguides1055.map_module.contact_page.RouteContactActivity;

class InfoWindowHelper$8 implements View.OnClickListener {
    final InfoWindowHelper helper;

    InfoWindowHelper$8(InfoWindowHelper helper) {
        this.helper = helper;
    }

    @Override
public void onClick(View v) {
	
	Intent intent = new Intent(helper.superMapActivity, RouteContactActivity.class);
	// Integer.valueOf throws NumberFormatException when the id is missing or not numeric.
	intent.putExtra("id", Integer.valueOf(helper.item.get("id")));
	intent.putExtra("map_id", helper.item.get("map_id"));
	helper.superMapActivity.startActivity(intent);
	
}
}
