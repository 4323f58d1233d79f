/*
 * Dialog button handler that closes the helper's stored prompt and then falls back to the packaged
 * database check in copyDatabaseIfNeeded.
 */
package com.beldario.cityguides1055.start;

import android.content.DialogInterface;

class DismissAndEnsureDatabaseListener implements DialogInterface.OnClickListener {
    final MainJsonHelper helper;

    DismissAndEnsureDatabaseListener(MainJsonHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        helper.dialog.dismiss();
        helper.copyDatabaseIfNeeded();
    }
}
