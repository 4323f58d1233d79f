/*
 * Click handler for the OK button of the "From is required" alert; it does nothing, and the
 * button's own dismissal closes the alert.
 */
package com.beldario.cityguides1055.map_module;

import android.content.DialogInterface;

class FromMissingDialogListener implements DialogInterface.OnClickListener {

    final RoutingHelper helper;

    FromMissingDialogListener(RoutingHelper curHelper) {
        helper = curHelper;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
