/*
 * Handles one intent at a time on IntentService's worker thread, so the unzip never blocks the
 * screen. The extracted files land beside the archive. The archive is deleted and the broadcast
 * sent only when every entry has been written.
 */
package com.beldario.cityguides1055.map_module;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.beldario.cityguides1055.helper.UnZipHelper;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Распаковывает скачанный архив карты /mobotex/<mapFileName>.zip в /mobotex/, когда карта не открыта,
 * и сообщает об окончании (com.beldario.UNZIP_COMPLETE)
 */
public class UnZipService extends IntentService {

    final String LOG_TAG = "UnZipService";

    public UnZipService() {
        super("UnZipService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File zip = new File(Environment.getExternalStorageDirectory() + "/mobotex/", intent.getStringExtra("mapFileName") + ".zip");
        try (ZipFile zipfile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> e = zipfile.entries();
            while (e.hasMoreElements()) {
                // Each entry is written under the archive's own directory.
                UnZipHelper.unzipEntry(zipfile, e.nextElement(), zip.getParent());
            }
        } catch (Exception e) {
            // Архив остается
            Log.d(LOG_TAG, "Exception " + e);
            // The return skips both the delete and the completion broadcast, so receivers see
            // success only.
            return;
        }
        // The archive is removed only after every entry has been extracted.
        zip.delete();
        // the settings screen shows the installed map
        sendBroadcast(new Intent("com.beldario.UNZIP_COMPLETE"));
    }
}
