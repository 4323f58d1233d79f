/*
 * OK handler of the delete confirmation. It deletes the route point at currentOrder and rebuilds
 * helper.stack without it. It then saves the new order, reloads the stack and has the
 * RouteMapActivity recompute distances between markers.
 */
package com.beldario.cityguides1055.map_module;

import android.content.DialogInterface;
import android.util.Log;

import com.beldario.cityguides1055.map_module.route.RouteMapActivity;

class InfoWindowHelper$9$1 implements DialogInterface.OnClickListener		{
    final InfoWindowHelper$9 listener;

    InfoWindowHelper$9$1(InfoWindowHelper$9 listener) {
        this.listener = listener;
    }

    @Override
public void onClick(DialogInterface dialog, int which) {
	
	// The entry is read before stack is replaced, so currentOrder still indexes the old array.
	listener.helper.deleteItem(listener.helper.stack[listener.currentOrder]);
	
	// rebuild the route order without the deleted point
	String[] newStack = new String[listener.helper.stack.length-1];
	
	int y=0;
	for (int i=0; i<listener.helper.stack.length; i++) {
		String value = listener.helper.stack[i];
		Log.d("InfoWindowHelper", "i= " + i);
		Log.d("InfoWindowHelper", "value= " + value);
		// Entries are matched by value, not position; when the value occurs once, y ends at
		// length-1 and fills newStack exactly.
		if(!value.equals(listener.helper.stack[listener.currentOrder])){
			Log.d("InfoWindowHelper", "new i= " + i);
			Log.d("InfoWindowHelper", "new value= " + value);
			newStack[y]=value;
			y++;		
		}
	}
	
	listener.helper.stack=newStack;
	
	listener.helper.updateDbForNewOrder(listener.mapView, listener.googleMap);
	listener.helper.getNewStack();
	((RouteMapActivity)listener.helper.superMapActivity).calcDistanceBtwMarkers();
}
}
