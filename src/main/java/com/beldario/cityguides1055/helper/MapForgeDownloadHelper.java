/*
 * Adds nothing to DownloadHelper and only passes the activity up to it.
 */
package com.beldario.cityguides1055.helper;

import android.app.Activity;

public class MapForgeDownloadHelper extends DownloadHelper {

	public MapForgeDownloadHelper(Activity activity) {
		super(activity);
	}

}
