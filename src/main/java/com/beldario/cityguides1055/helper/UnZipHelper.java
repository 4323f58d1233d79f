/*
 * Unpacks a zip archive next to itself on a background AsyncTask, reporting progress as a
 * percentage and then refreshing the map screen. unzipFile starts the task, and doInBackground
 * passes every entry to unzipEntry, which resolves each target path with entryFile, creates
 * missing directories with createDir and copies the bytes. The archive is deleted only when the
 * whole loop ends without an exception. onPostExecute then sends an analytics event, rechecks the
 * download button and refreshes a visible map fragment, whether or not unzipping succeeded.
 */
package com.beldario.cityguides1055.helper;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.map_module.SuperMapActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Helper class for unzipping archives.
 */
public class UnZipHelper {
    final static String LOG_TAG = "UnZipHelper";
    static Logger log = Helper.getMyLog(SuperMapActivity.class.getName());

    /**
     * Called only for directories that do not exist yet, so a false return from mkdirs means the
     * directory could not be made and aborts with an unchecked exception.
     */
    private static void createDir(File dir) {
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Resolves an entry name under outputDir and compares canonical paths, so ".." segments and
     * symlinks are resolved first: for outputDir "/data/maps", "city/a.map" passes while
     * "../a.map" becomes "/data/a.map" and throws. The separator is appended to the base so that
     * "/data/maps2/x" does not match the prefix "/data/maps".
     */
    private static File entryFile(String outputDir, String name) throws IOException {
        File file = new File(outputDir, name);
        // A null outputDir falls back to the process's current directory as the base.
        String basePath = (outputDir == null ? new File("") : new File(outputDir)).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + name);
        }
        return file;
    }

    public static void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {
        if (entry.isDirectory()) {
            File file = entryFile(outputDir, entry.getName());
            if (!file.exists()) {
                createDir(file);
            }
            return;
        }
        File outputFile = entryFile(outputDir, entry.getName());
        // File entries may arrive without their directory entries, so the parent is created here
        // when missing.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }


        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
        try {
            IOUtils.copy(inputStream, outputStream);
        } finally {
            outputStream.close();
            inputStream.close();
        }
    }


    /**
     * Unzips the archive into its own folder in the background and shows the progress
     * when both the progress bar and the progress text are given.
     * @param supermapactivity - activity whose download button and map are refreshed when done
     * @param archive - zip archive to unpack, deleted after a successful unzip
     * @param progressBar - progress bar layout
     * @param textProgress - text view showing the percentage
     * @param easyTracker - analytics tracker notified when unzipping is finished
     */
    public void unzipFile(final SuperMapActivity supermapactivity, File archive, final ProgressBar progressBar, final TextView textProgress, final EasyTracker easyTracker) {

        AsyncTask<File, Integer, Void> task = new AsyncTask<File, Integer, Void>() {

            @Override
            protected Void doInBackground(File... params) {
                Log.d(LOG_TAG, "Start unzip");
                try (ZipFile zipfile = new ZipFile(params[0])) {
                    log.info("zipFolder.size()= " + zipfile.size());

                    // Progress is measured against the entry count, directories included: with 4
                    // entries the bar gets 25, 50, 75, 100, and integer math gives 33, 66, 100 for
                    // 3 entries. An empty archive skips the loop, so the division never runs.
                    int size = zipfile.size();

                    Enumeration<? extends ZipEntry> e = zipfile.entries();
                    int unzippedEntries = 0;

                    while (e.hasMoreElements()) {
                        ZipEntry entry = e.nextElement();
                        unzipEntry(zipfile, entry, params[0].getParent());

                        // The share of entries unpacked so far, in percent; 100 after the last.
                        publishProgress(100 * ++unzippedEntries / size);
                    }
                } catch (IOException e) {
                    // Any failure stops the loop, leaves the entries already written on disk and
                    // keeps the archive.
                    log.log(Level.SEVERE, "IOException", e);
                    return null;
                } catch (Exception e){
                    log.log(Level.SEVERE, "Exception", e);
                    return null;
                }

                params[0].delete();

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                Log.d(LOG_TAG, "Finished unzip");
                easyTracker.send(MapBuilder.createEvent("map", "vector", "unzip through activity finished",null).build());

                supermapactivity.checkDownloadButton();

                if (supermapactivity.mapOsmForgeFragment != null && supermapactivity.mapOsmForgeFragment.isVisible())
                    supermapactivity.mapOsmForgeFragment.refreshMap();
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                // If either view is null, progress is simply not shown.
                if (progressBar != null && textProgress != null) {
                    progressBar.setProgress(progress[0]);
                    textProgress.setText(progress[0] + "%");
                }
            }
        };

        // From Honeycomb on, plain execute() runs tasks one at a time on a shared serial executor;
        // the thread pool lets this unzip run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            //noinspection unchecked
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, archive);
        else
            //noinspection unchecked
            task.execute(archive);
    }
}
