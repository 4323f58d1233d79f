package com.beldario.cityguides1055.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.menu.DownloadButton;

import java.io.File;

/**
 * Downloads into <external storage>/mobotex/ through DownloadManager. Each download has a slot:
 * 0 vector map archive, 1 mbtiles, 2 main database. The download id of a slot is kept in the
 * preferences, so another screen can show its progress or stop it.
 */
public class DownloadHelper {

	final String tag = "DownloadHelper";

	Activity activity;
	MyPreferencesManager preferences;
	float[] fileSizes = new float[3];

	public DownloadHelper(Activity activity) {
		this.activity = activity;
		preferences = new MyPreferencesManager(activity);
	}

	public DownloadManager getDownloadManager() {
		return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	public long getEnqueue(int slot) {
		return preferences.loadLongPreferences("download_enqueue_" + slot);
	}

	/**
	 * fileSize in bytes is used for the progress while the server sends no length; replace
	 * deletes a file already at the target, which DownloadManager would not overwrite.
	 */
	public void beginDownload(float fileSize, String url, String fileName, int slot, boolean replace) {
		File file = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + fileName);
		file.getParentFile().mkdirs();
		if (replace && file.exists()) {
			file.delete();
		}
		fileSizes[slot] = fileSize;

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(fileName);
		request.setDestinationUri(Uri.fromFile(file));
		long enqueue = getDownloadManager().enqueue(request);
		Log.d(tag, "enqueue " + slot + " = " + enqueue + ", " + url);
		preferences.saveLongPreferences("download_enqueue_" + slot, enqueue);
	}

	// скачиваем главную базу в /mobotex/main.sqlite
	public void startDownloadSQLite(EasyTracker tracker, float fileSize, String url) {
		tracker.send(MapBuilder.createEvent("start", "db updater", "download " + url, null).build());
		beginDownload(fileSize, url, "main.sqlite", 2, true);
	}

	public void stopDownload(int slot) {
		long enqueue = getEnqueue(slot);
		if (enqueue != 0) {
			getDownloadManager().remove(enqueue);
			preferences.saveLongPreferences("download_enqueue_" + slot, 0);
		}
	}

	/**
	 * Shows the percent of the slot's download until it ends, fails or the thread is interrupted.
	 * The text and the button may be null. With no download in the slot the thread ends at once.
	 */
	public Thread showProgress(final ProgressBar progressBar, final TextView textView,
			final DownloadButton button, final int slot) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(getEnqueue(slot));
					Cursor c = getDownloadManager().query(query);
					if (c == null) {
						return;
					}
					if (!c.moveToFirst()) {
						c.close();
						return;
					}
					int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
					long done = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					float total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					c.close();
					if (total <= 0) {
						total = fileSizes[slot];
					}
					final int percent = status == DownloadManager.STATUS_SUCCESSFUL ? 100
							: total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
					final boolean running = status != DownloadManager.STATUS_SUCCESSFUL
							&& status != DownloadManager.STATUS_FAILED;

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progressBar != null) {
								progressBar.setProgress(percent);
							}
							if (textView != null) {
								textView.setText(percent + "%");
							}
							if (button != null && running) {
								button.setType("cancel", percent);
							}
						}
					});

					if (!running) {
						return;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		thread.start();
		return thread;
	}
}
