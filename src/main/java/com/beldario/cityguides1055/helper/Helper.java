/*
 * Static helpers for clearing views, copying files, converting dip to pixels, reading screen size,
 * checking installed packages, building a file logger and starting the start activities. Two
 * methods are instance methods: dipToPixel uses the Context given to the constructor, while
 * checkDeviceType takes its own Activity. getMyLog keeps one static Logger for the whole process,
 * so the first caller's class name and file handler serve every later caller.
 */
package com.beldario.cityguides1055.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.beldario.cityguides1055.start.MainStart;
import com.beldario.cityguides1055.start.StartActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Helper {
	/**
	 * Only dipToPixel reads this context.
	 */
	Context context;
	final String LOG_TAG = "Helper";
	/**
	 * Built once by getMyLog and then handed to every caller, whatever class name they pass.
	 */
	static Logger log;

	public Helper(Context context) {
		this.context = context;
	}

	public static void cleanView(ViewGroup view) {
		// A null or already empty group is left alone; otherwise every child from index 0 to the
		// end is removed.
		if (view != null && view.getChildCount() > 0) {
			try {
				view.removeViews(0, view.getChildCount());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void copyFile(File sourceFile, File destFile)
			throws IOException {
		// FileOutputStream without append truncates an existing file, so old contents never
		// survive the copy.
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			// Copies the source's full length into the destination, starting at position 0.
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 16 dip at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }
    
    public static Logger getMyLog(String className) {
    	// The first call fixes the logger name, and any later className is ignored.
    	if (log != null) {
    		return log;
    	}
    	log = Logger.getLogger(className);
    	FileHandler fh;

    	// The handler writes to mobotex/log.txt on external storage, with a limit of 1000000 bytes
    	// and a count of 1, so one file is reused.
    	try {

    		// This block configure the logger with handler and formatter
    		fh = new FileHandler(Environment.getExternalStorageDirectory() + "/mobotex/log.txt", 1000000, 1);
    		
    		fh.setFormatter(new SimpleFormatter());
    		// the following statement is used to log any messages
    		log.addHandler(fh);
    	} catch (SecurityException e) {
    		// If the handler can't be created, the logger is still cached and returned, just
    		// without the file handler.
    		log.log(Level.SEVERE, "SecurityException", e);
    	} catch (IOException e) {
    		log.log(Level.SEVERE, "IOException", e);
    	}
    	
    	return log;
    }
    
    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

	public static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
			// Only the lookup's success matters; NameNotFoundException means the package is
			// absent.
			pm.getPackageInfo(packagename,
					PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
    
	public static void restartActivity(Context context) {
		Intent intent = new Intent(context, StartActivity.class);
		context.startActivity(intent);
	}
	
    public static void restartApp(Context context) {
    	Intent intent = new Intent(context, MainStart.class);
    	context.startActivity(intent);
    }

	/**
	 * The pixel size is turned into dp and the smaller side is compared: 1200x1920 at density 1.5
	 * is 800x1280 dp, so 800 gives 10, and 1080x1920 at 3.0 is 360 dp, which gives 0. Exactly 720
	 * dp gives 7, because both tests are strict.
	 */
	public int checkDeviceType(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float scaleFactor = metrics.density;
		float widthDp = widthPixels / scaleFactor;
		float heightDp = heightPixels / scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);
		if (smallestWidth > 720) {
			// Device is a 10" tablet
			return 10;
		}
		if (smallestWidth > 600) {
			// Device is a 7" tablet
			return 7;
		}
		// Smaller device, e.g. a phone
		return 0;
	}
	
    public float dipToPixel (float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

}
