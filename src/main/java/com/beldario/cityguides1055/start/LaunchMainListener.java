/*
 * Negative-button handler that skips the database update prompt and goes straight to the main
 * screen through the start activity.
 */
package com.beldario.cityguides1055.start;

import android.content.DialogInterface;

class LaunchMainListener implements DialogInterface.OnClickListener {
    final MainJsonHelper helper;

    LaunchMainListener(MainJsonHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        helper.activity.launchMainAndFinish();
    }
}
