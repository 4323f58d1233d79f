/*
 * Positive-button handler for the database update prompt: it starts the download with the
 * activity's parsed file size and the captured URL, without dismissing any dialog itself.
 */
package com.beldario.cityguides1055.start;

import android.content.DialogInterface;

class StartDbDownloadListener implements DialogInterface.OnClickListener {
    final MainJsonHelper helper;
    final String sqliteUrl;

    StartDbDownloadListener(MainJsonHelper helper, String sqliteUrl) {
        this.helper = helper;
        this.sqliteUrl = sqliteUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        helper.activity.startDbDownload(helper.activity.dbFileSize, sqliteUrl);
    }
}
