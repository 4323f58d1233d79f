/*
 * Screen that fetches the list of downloadable routes for the device language and shows it in a
 * list. Each onResume starts a new MyTaskGet request with the progress bar attached. loadResults
 * takes a fetched result and wraps it in a DownloadRouteAdapter.
 */
package com.beldario.cityguides1055.map_module.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.Helper;
import com.beldario.cityguides1055.helper.MyTaskGet;
import com.beldario.cityguides1055.helper.SubActivity;

import java.util.Locale;

import org.json.simple.JSONArray;

public class DownloadRouteActivity extends SubActivity {

	final String LOG_TAG = "DownloadRouteActivity";
	ProgressBar progressBar;
	ListView listView;

	private void startDownloadRoutes() {
		
		// The default locale's language code is put into the request path.
		String lang = Locale.getDefault().getLanguage();

		MyTaskGet task = new MyTaskGet(this, LOG_TAG, progressBar);
		
		task.execute("http://routes.example/gid/api/getList/lang/"+lang+"/appId/1055");
	}
	
	/**
	 * загрузить результаты запроса
	 * @param result
	 */
	public void loadResults(Object result) {
		// A null result takes the error path. Any other value is cast to JSONArray and shown through a
		// new adapter.
		if (result != null) {
			JSONArray results = (JSONArray)result;
			DownloadRouteAdapter adapter = new DownloadRouteAdapter(this, results, easyTracker);
			listView.setAdapter(adapter);
		} else {
			showError();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		easyTracker.send(MapBuilder.createEvent("route activity", "download", "download list", null).build());
		
        LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View json_view = factory.inflate(R.layout.route_download, null, false);
        
        // The inflated layout is inserted at index 0 of mDrawer. The list and the progress bar are
        // looked up only after that insertion.
        mDrawer.addView(json_view, 0);
        
        listView = (ListView)findViewById(R.id.route_download_list);
        
        // Only under the Russian locale is an explanatory header text view, padded by 16 dp, added
        // above the list.
        if (Locale.getDefault().getLanguage().equals("ru")) {
			TextView tv = new TextView(this);
			int pix = (int) new Helper(this).dipToPixel(16);
			tv.setPadding(pix, pix, pix, pix);
			tv.setTextColor(getResources().getColor(R.color.Black));
			tv.setText("Здесь представлен список Путеводителей доступных для скачивания. После загрузки, Вы сможете отредактировать маршрут, добавив новые дни или точки.");
	
			listView.addHeaderView(tv);
		}
        

		progressBar = (ProgressBar)findViewById(R.id.route_download_progressBar);

	}

	@Override
	public void setActionBarTitle() {
		
	}
	
	/**
	 * The list is fetched again on every resume, not only on first creation.
	 */
	@Override
	public void onResume(){
		super.onResume();
		startDownloadRoutes();
	}

	private void showError() {
	}
		
}
