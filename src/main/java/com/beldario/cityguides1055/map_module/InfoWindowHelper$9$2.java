/*
 * Cancel handler of the delete confirmation; it does nothing, so the dialog closes and the route
 * point stays.
 */
package com.beldario.cityguides1055.map_module;

import android.content.DialogInterface;

class InfoWindowHelper$9$2 implements DialogInterface.OnClickListener		{
    final InfoWindowHelper$9 listener;

    InfoWindowHelper$9$2(InfoWindowHelper$9 listener) {
        this.listener = listener;
    }

    @Override
public void onClick(DialogInterface dialog, int which) {

	
}
}
