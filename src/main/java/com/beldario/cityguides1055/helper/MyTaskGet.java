/*
 * AsyncTask that downloads the URL in params[0] with OkHttp on a worker thread and parses the body
 * with json-simple. The result is null on a network error, a parse error or a non-success status.
 * onPreExecute shows the optional ProgressBar; onPostExecute hides it and passes the result to
 * startMyActivity. There the type string picks the receiver and casts context to that activity
 * class, so the context must match the type. error_type records a parse failure and is handed only
 * to the address search fragment.
 */
package com.beldario.cityguides1055.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.MainActivity;
import com.beldario.cityguides1055.binder_module.RegionBindActivity;
import com.beldario.cityguides1055.map_module.MapActivity;
import com.beldario.cityguides1055.map_module.SearchActivity;
import com.beldario.cityguides1055.map_module.contact_page.ContactPageActivity;
import com.beldario.cityguides1055.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides1055.map_module.route.DownloadRouteActivity;
import com.beldario.cityguides1055.start.StartActivity;

import java.io.IOException;
import java.util.logging.Logger;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Downloads JSON from a URL and hands the parsed result to the component named by type.
 */
public class MyTaskGet extends AsyncTask<String, Void, Object> {
	
	Context context;
	ProgressBar loader;
	String type;
	String LOG_TAG = "MyTask";
	/**
	 * Stays 0 unless the four-argument constructor sets it; only the ContactPageActivity branch
	 * passes it on.
	 */
	int itemPosition = 0;
	/**
	 * The shared static logger from Helper; the first construction in the process may set up its
	 * file handler.
	 */
	Logger log = Helper.getMyLog(MyTaskGet.class.getName());	
	EasyTracker easyTracker;
	
	/**
	 * 0 by default, set to 1 on ParseException; an IOException leaves it at 0.
	 */
	int error_type;

	/**
	 * class_name becomes type, the key that startMyActivity dispatches on.
	 */
	public MyTaskGet(Context c, String class_name) {
		context = c;
		type = class_name;
		easyTracker = EasyTracker.getInstance(context);
	}

	public MyTaskGet(Context c, String class_name, ProgressBar loader) {
		this.loader = loader;
		context = c;
		type = class_name;
		easyTracker = EasyTracker.getInstance(context);
	}
	
	public MyTaskGet(Context c, String class_name, int itemPosition, ProgressBar loader) {
		this.loader = loader;
		context = c;
		type = class_name;
		this.itemPosition = itemPosition;
		easyTracker = EasyTracker.getInstance(context);
	}

	@Override
	public Object doInBackground(String... params) {

		Object jsonObject = null;
		OkHttpClient client = new OkHttpClient();
		Response response = null;

		Log.d(LOG_TAG, "url = " + params[0]);
		try {
			response = client.newCall(new Request.Builder().url(params[0]).build()).execute();
			// string() reads and closes the body on success; on a failed status the body is closed
			// and the result stays null.
			if (response.isSuccessful()) {
				String responseText = response.body().string(); // получим текстовое тело
				JSONParser parser = new JSONParser(); // получим из строки с ответом json
										// объект
				jsonObject = parser.parse(responseText);
			} else {
				response.body().close();
			}
		} catch (IOException e) {
			// Only startup downloads report failures to analytics; every type gets a null result.
			if (type.equals("StartActivity")) {
				easyTracker.send(MapBuilder.createEvent("start", "main json", "IOException", null).build());
			}

		} catch (ParseException e) {
			if (type.equals("StartActivity")) {
				easyTracker.send(MapBuilder.createEvent("start", "main json", "ParseException", null).build());
			}
			error_type = 1; 
		}

		return jsonObject;
	}

	/**
	 * Runs on the UI thread from onPostExecute. Each branch casts context to the class its type
	 * expects, so a mismatched context throws ClassCastException, and a type that matches no
	 * branch does nothing.
	 */
	private void startMyActivity(Object result) {
		Log.d(LOG_TAG, "startMyActivity = " + type);
		if (type.equals("DownloadRouteActivity")) {
			DownloadRouteActivity my_activity = (DownloadRouteActivity) context;
			my_activity.loadResults(result);
		}
		if (type.equals("MapActivity")) {
			MapActivity my_activity = (MapActivity) context;
		}

		if (type.equals("ContactPageActivity")) {
			ContactPageActivity my_activity = (ContactPageActivity) context;
			my_activity.loadMyView(result, itemPosition);
		}

		if (type.equals("StartActivity")) {
			StartActivity my_activity = (StartActivity) context;

			// Fall back to the saved data when nothing was downloaded
			if (result == null) {
				result = my_activity.startupRouter.loadMainJson();
			}
			my_activity.startupRouter.parseMainJson(result);
		}

		if (type.equals("StartActivity_RefreshMap")) {
			StartActivity my_activity = (StartActivity) context;
		}

		if (type.equals("LeftMenuHelper")) {
			// The parsed JSON is stored as text under "leftmenu"; a null result keeps the saved
			// value.
			MyPreferencesManager mPrefs = new MyPreferencesManager(context);
			if (result != null) {
				mPrefs.saveStringPreferences("leftmenu", result.toString());
			}
		}

		if (type.equals("AddressSearchFragment")) {
			SearchActivity my_activity = (SearchActivity) context;
			my_activity.addressSearchFragment.loadResults(result, error_type);
		}

		if (type.equals("AddressSearchFragment_Yandex")) {
			SearchActivity my_activity = (SearchActivity) context;
			// A missing fragment skips the call; a null result is passed on as a null string.
			if (my_activity.addressSearchFragment != null) {
				String foundStreet = null;
				if (result != null) {
					foundStreet = result.toString();
				}
				my_activity.addressSearchFragment.parseYandexRequest(foundStreet);
			}
		}

		if (type.equals("AddressSearchFragment_Bing")) {
			SearchActivity my_activity = (SearchActivity) context;
			if (my_activity.addressSearchFragment != null) {
				String foundBingStreet = null;
				if (result != null) {
					foundBingStreet = result.toString();
				}
				my_activity.addressSearchFragment.parseBingAddress(foundBingStreet);
			}
		}

		if (type.equals("WeatherWidget")) {
			((MainActivity) context).loadWeather(result);
		}

		if (type.equals("EasyMapActivity_Yandex")) {
			EasyMapActivity easyMapsActivity = (EasyMapActivity) context;
			if (result != null) {
				// The second argument is 0 here and 1 in the Bing branch; that is all that
				// separates the two calls.
				easyMapsActivity.easyMapSearchHelper.parseAddressJson(result.toString(), 0);
			} else {
				easyMapsActivity.easyMapSearchHelper.parseAddressJson(null, 0);
			}
		}

		if (type.equals("EasyMapActivity_Bing")) {
			EasyMapActivity easyMapsActivity = (EasyMapActivity) context;
			if (result != null) {
				easyMapsActivity.easyMapSearchHelper.parseAddressJson(result.toString(), 1);
			} else {
				easyMapsActivity.easyMapSearchHelper.parseAddressJson(null, 1);
			}
		}
		if (type.equals("RegionBindActivity")) {
			RegionBindActivity my_activity = (RegionBindActivity) context;

			my_activity.loadResults(result);
		}

	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		Log.d(LOG_TAG, "onPostExecute");
		if (loader != null) {
			// INVISIBLE hides the bar but keeps its layout space.
			loader.setVisibility(View.INVISIBLE);
		}
		startMyActivity(result);

	}

	@Override
	protected void onPreExecute() {

		// Startup and left-menu downloads never show the loader, even when one was given.
		if (!type.equals("StartActivity") && !type.equals("LeftMenuHelper")) {
			if (loader != null) {
				loader.setVisibility(View.VISIBLE);
			}
		}
	}

}
