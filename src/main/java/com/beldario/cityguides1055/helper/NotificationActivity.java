package com.beldario.cityguides1055.helper;

import android.app.Activity;
import android.os.Bundle;

/**
 * Closes itself as soon as it is created.
 */
public class NotificationActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishes during onCreate, so the activity never stays visible.
		this.finish();
	}

}
