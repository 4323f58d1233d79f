/*
 * Ends a database download started elsewhere by handling the download manager's completion
 * broadcast. It looks up the download whose id DownloadHelper holds. On success it starts
 * CopyDatabaseService with the expected hash and unregisters itself; on any other status it
 * reports the status to analytics and hands control back to StartActivity. The host activity,
 * helper and tracker come in through the four-argument constructor, and setNewHash has to run
 * before the broadcast arrives, because the hash is read only when the copy service is started.
 */
package com.beldario.cityguides1055.start;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.helper.DownloadHelper;
import com.beldario.cityguides1055.helper.MyPreferencesManager;

public class StartDownloadReceiver extends BroadcastReceiver {
    final String tag = "StartDownloadReceiver";
    DownloadHelper downloadHelper;
    MyPreferencesManager preferences;
    Activity activity;
    /**
     * Sent to CopyDatabaseService as the "newHash" extra; it keeps its initial value unless
     * setNewHash is called first.
     */
    String newHash = "";
    EasyTracker tracker;

    /**
     * Sets no collaborators, while onReceive reads tracker, downloadHelper and activity, which
     * only the other constructor fills.
     */
    public StartDownloadReceiver() {
        super();

    }

    public StartDownloadReceiver(EasyTracker tracker, Activity activity, DownloadHelper downloadHelper, MyPreferencesManager preferences) {
        super();
        this.tracker = tracker;
        this.downloadHelper = downloadHelper;
        this.preferences = preferences;
        this.activity = activity;
    }

    /**
     * Filters by the single id from getEnqueue(2), so the cursor has at most one row; the caller
     * closes it.
     */
    private Cursor queryDownload() {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadHelper.getEnqueue(2));

        return downloadHelper.getDownloadManager().query(q);
    }

    /**
     * Sends a generic failure event, then one carrying the numeric status (e.g. 16,
     * DownloadManager.STATUS_FAILED) with the device model and the manufacturer and product joined
     * without a separator.
     */
    private void reportDownloadError(Cursor c, int columnIndexStatus) {
        tracker.send(MapBuilder.createEvent("start", "db updater", "finish download with error", null).build());
        tracker.send(MapBuilder.createEvent("start", "db updater", "finish download with error=" + c.getInt(columnIndexStatus)
                + ", device name= " + Build.MODEL
                + "(" + Build.MANUFACTURER + Build.PRODUCT + ")", null).build());
        if (activity instanceof StartActivity) {
            // The receiver is unregistered only inside the StartActivity branch, so any other host
            // keeps it registered after a failure.
            // This comes first: ensureDatabase can reach launchMainAndFinish, which unregisters the
            // receiver the activity still holds.
            activity.unregisterReceiver(this);
            ((StartActivity) activity).downloadReceiver = null;
            ((StartActivity) activity).ensureDatabase();
        }
    }

    /**
     * The copy itself runs in CopyDatabaseService, started with the activity as context.
     */
    private void startDatabaseCopy() {
        Intent intent = new Intent(activity, CopyDatabaseService.class);
        intent.putExtra("newHash", newHash);
        activity.startService(intent);
    }

    public void setNewHash(String newHash) {
        this.newHash = newHash;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            tracker.send(MapBuilder.createEvent("start", "db updater", "finish download action is COMPLETE", null).build());
            // The status comes from the id held by the helper, not from the broadcast's extras.
            Cursor c = queryDownload();
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // Any status other than STATUS_SUCCESSFUL takes the error path.
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    Log.d(tag, "Все успешно скачали");
                    tracker.send(MapBuilder.createEvent("start", "db updater", "finish download success", null).build());
                    startDatabaseCopy();
                    // Unregistering after a success makes later completion broadcasts reach
                    // nothing, and the host's reference is cleared to match.
                    activity.unregisterReceiver(this);
                    if (activity instanceof StartActivity) ((StartActivity) activity).downloadReceiver = null;
                } else {
                    reportDownloadError(c, columnIndex);
                }
            } else {
                // With no row for the stored id, only an event is sent and the receiver stays
                // registered.
                tracker.send(MapBuilder.createEvent("start", "db updater", "cursor is null", null).build());
            }
            // Reached on every branch; reportDownloadError reads the status column before this.
            c.close();
        }
        // Notification clicks are only logged.
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(tag, "ACTION_NOTIFICATION_CLICKED");
        }

    }
}
