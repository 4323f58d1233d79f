/*
 * Positive-button handler for the first-install download prompt: it closes the helper's stored
 * dialog, then starts the database download with the size parsed earlier and the URL captured at
 * construction.
 */
package com.beldario.cityguides1055.start;

import android.content.DialogInterface;

class DismissAndStartDbDownloadListener implements DialogInterface.OnClickListener {
    final MainJsonHelper helper;
    final String sqliteUrl;

    DismissAndStartDbDownloadListener(MainJsonHelper helper, String sqliteUrl) {
        this.helper = helper;
        this.sqliteUrl = sqliteUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        helper.dialog.dismiss();
        helper.activity.startDbDownload(helper.activity.dbFileSize, sqliteUrl);
    }
}
