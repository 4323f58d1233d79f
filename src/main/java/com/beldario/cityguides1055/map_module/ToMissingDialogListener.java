/*
 * Click handler for the OK button of the "To is required" alert; it does nothing, and the button's
 * own dismissal closes the alert.
 */
package com.beldario.cityguides1055.map_module;

import android.content.DialogInterface;

class ToMissingDialogListener implements DialogInterface.OnClickListener {

    final RoutingHelper helper;

    ToMissingDialogListener(RoutingHelper curHelper) {
        helper = curHelper;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
