/*
 * Screen where the user enters a title and description and uploads all of their routes for this
 * app to a server. Pressing upload first checks that at least one route exists and that every
 * route has a point, then that both fields are filled. Only then does generateUploadJson read
 * RouteDb and RoutePointsDb, build the JSON and post it from an AsyncTask through sendJson. The
 * result code, 0 for success and 1 for failure, chooses the alert shown in onPostExecute. Every
 * alert has an OK button that finishes the activity, and appId, set in onCreate, scopes the route
 * queries when the database version is above 1.
 */
package com.beldario.cityguides1055.map_module.route;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.FormEncodingBuilder;
import com.google.gson.Gson;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.database.RoutePointsDb;
import com.beldario.cityguides1055.database.RouteDb;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.helper.SubActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UploadRouteActivity extends SubActivity
{
	final String LOG_TAG = "UploadRouteActivity";
	
	/**
	 * Codes passed to showAlert to choose the message; each maps to one string resource.
	 */
	final int ALERT_CODE_EMPTY = 0,
			  ALERT_CODE_SEND_ERROR = 1,
			  ALERT_CODE_SEND_SUCCESS = 2,
			  ALERT_CODE_SEND_NO_DAYS_OR_POINTS = 3;
	
	EditText title, description;
	Button uploadButton;
	String appId = "";
	
	final void generateUploadJson()
	{
		// Payload shape is title, description and points, where points is a list holding one array
		// of server_id values per route. Example: two routes with 3 and 1 points give points
		// [[a,b,c],[d]].
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title.getText().toString());
		map.put("description", description.getText().toString());
		
		ArrayList<String[]> array = new ArrayList<String[]>();
		
		//все маршруты по конкретному приложению
		RouteDb routeDb = new RouteDb(this);
		SparseArray<HashMap<String, String>> allRoutes;
		
		if(routeDb.getVersion() > 1)
		{
			// Filtered by app id only when the database version is above 1; otherwise every route
			// is included.
			allRoutes = routeDb.query(new String[]{ "id" }, "app_id=?", new String[]{ appId });
		}
		else
		{
			allRoutes = routeDb.query(new String[]{ "id" });
		}
		// The route database is closed before the points database opens; only the id values
		// already read are needed afterwards.
		routeDb.closeDatabase();
		
		RoutePointsDb pointsDb = new RoutePointsDb(this);
		// Each route's points are read sorted by my_order ascending, so the server receives every
		// day's points in the user's order.
		for(int i = 0; i < allRoutes.size(); i++)
		{
			//все дни
			SparseArray<HashMap<String, String>> arr = pointsDb.query(new String[]{ "server_id" }, 
					"map_id=?", new String[]{ allRoutes.get(i).get("id") }, "my_order ASC");
			
			String[] dayPoints = new String[arr.size()];
			for(int k = 0; k < arr.size(); k++)
			{
				HashMap<String, String> hm = arr.get(k);
				dayPoints[k] = hm.get("server_id");
			}
			
			array.add(dayPoints);
		}
		
		map.put("points", array);
		pointsDb.closeDatabase();
		
		// The JSON is built on the UI thread; only the network call runs in doInBackground.
		final String json = new Gson().toJson(map);
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... params) 
			{
				// Starts at 1 so that an IOException is reported as a failure, the same as an
				// unsuccessful response.
				int code = 1;
				try
				{
					code = sendJson(json);
				} 
				catch (IOException e) 
				{	
					code = 1;
				}
				return code;
			}
			
			@Override
			protected void onPostExecute(Integer code) 
			{
				// sendJson yields only 0 or 1 and an IOException becomes 1, so a completed task
				// shows either the error alert or the thank-you alert.
				if(code == 1)
				{
					sendError(); //connection error
				}
				else if(code == 0)
				{
					sendSuccess();
				}
			}
		};
		task.execute();
	}
	
	final boolean isFieldsEmpty()
	{
		// Exact empty-string test: a title made only of spaces counts as filled.
		return (title.getText().toString().equals("") || description.getText().toString().equals(""));
	}
	
	/**
	 * Returns false when there are no routes or when any route has zero points; for example,
	 * routes holding 2 and 0 points give false and the upload is refused.
	 */
	final boolean isHaveDaysOrPointsInGuide()
	{
		//обновление всех маршрутов конкретного приложения
        RouteDb routeDb = new RouteDb(this);
        SparseArray<HashMap<String, String>> routesArray;
        if(routeDb.getVersion() > 1)
        {
        	routesArray = routeDb.query(new String[]{ "id" }, "app_id=?", new String[]{ appId });
        }
        else
        {
        	routesArray = routeDb.query(new String[]{ "id" });
        }
        routeDb.closeDatabase();
        
        if(routesArray.size() > 0)
        {
        	RoutePointsDb pointsDb = new RoutePointsDb(this);
        	
        	for(int i = 0; i < routesArray.size(); i++)
        	{
        		SparseArray<HashMap<String, String>> arr = pointsDb.query(new String[]{ "id" }, "map_id=?", new String[]{ routesArray.get(i).get("id") });
        		
        		if(arr.size() == 0)
        		{
        			// Closed before the early return so the points database is not left open.
        			pointsDb.closeDatabase();
        			return false;
        		}
        	}
        	pointsDb.closeDatabase();
        	return true;
        }
        return false;
	}
	
	/**
	 * Runs on the background thread; it returns 0 when response.isSuccessful() is true and 1 otherwise.
	 */
	final int sendJson(String json) throws IOException
	{
		int code = 1;
		// The path carries the device's language code and a fixed app id segment.
		String sendJsonUrl = "http://api.example/gid/api/saveNewRouter/lang/" + Locale.getDefault().getLanguage() 
				+ "/appId/1055";
		
		//отсылаем json файл
		OkHttpClient client = new OkHttpClient();
		Response response = null;
		// The whole JSON is sent as a single form field named json in a form-encoded POST.
		RequestBody body = new FormEncodingBuilder().add("json", json).build();
		// execute() blocks until the response arrives, which is why sendJson is only called from
		// doInBackground.
		response = client.newCall(new Request.Builder().url(sendJsonUrl).post(body).build()).execute();

		response.body();
		
		// Any HTTP status outside the success range gives 1, the same result as a connection
		// failure.
		if(response.isSuccessful())
		{
			code = 0;
		}
		else
		{
			code = 1;
		}

		return code;
	}
	
	final void sendError()
	{
		showAlert(ALERT_CODE_SEND_ERROR);
	}
	
	final void sendSuccess()
	{
		showAlert(ALERT_CODE_SEND_SUCCESS);
	}
	
	final void showAlert(int alertCode)
	{
		// A code matching none of the branches leaves the message empty.
		String msg = "";
		
		if(alertCode == ALERT_CODE_EMPTY)
		{
			msg = getString(R.string.all_fields_required);
		}
		else if(alertCode == ALERT_CODE_SEND_SUCCESS)
		{
			msg = getString(R.string.default_thank_you);
		}
		else if(alertCode == ALERT_CODE_SEND_ERROR)
		{
			msg = getString(R.string.network_error);
		}
		else if(alertCode == ALERT_CODE_SEND_NO_DAYS_OR_POINTS)
		{
			msg = getString(R.string.route_has_empty_days);
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(msg);
		// OK finishes the activity for every code, including the validation alerts, so any alert
		// ends this screen.
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		
		alert.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		easyTracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("route activity", "upload", "loads", null).build());
		Settings settings = new Settings();
		appId = settings.getAppId(this);

		//add your own view to mDrawer
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.route_upload, null, false);
		// The layout is added to mDrawer at index 0 instead of being set as the content view.
		mDrawer.addView(view, 0);
		
		//если на русксом, то показываем инструкцию для russian
		TextView ruInstruction = (TextView) findViewById(R.id.route_upload_ru_description);
		// The Russian instructions are shown only when the device language is ru.
		if(Locale.getDefault().getLanguage().equals("ru"))
		{
			ruInstruction.setVisibility(View.VISIBLE);
		}
		else
		{
			ruInstruction.setVisibility(View.GONE);
		}
		
		title = (EditText) findViewById(R.id.route_upload_title);
		title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and consumes the action; any other action returns false
                // so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) 
                {
                	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                	// Check if no view has focus:
                	View view = getCurrentFocus();
                	// getCurrentFocus can return null, and then there is no window token to hide
                	// the keyboard from.
                	if (view != null) 
                	{
                	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                	}

                    return true;
                }
                return false;
			}
		});
		description = (EditText) findViewById(R.id.route_upload_description);
		description.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same Done handling as the title field.
                if (actionId == EditorInfo.IME_ACTION_DONE) 
                {
                	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                	// Check if no view has focus:
                	View view = getCurrentFocus();
                	if (view != null) 
                	{
                	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                	}

                    return true;
                }
                return false;
			}
		});
		uploadButton = (Button) findViewById(R.id.route_upload);
        uploadButton.setBackgroundColor(new ThemeColorHelper(this).getThemeColor());
		// The route check runs before the field check, so with an empty route the user sees the
		// empty-days alert even when the fields are blank.
		uploadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{		
				//проверка на то, что строки не пустые и на то, что маршрут не пустой
				if(!isHaveDaysOrPointsInGuide())
				{
					 //показываем сообщение - нужно создать хотя бы один маршрут и точку, чтобы загрузить
					showAlert(ALERT_CODE_SEND_NO_DAYS_OR_POINTS);
				}
				else if(isFieldsEmpty())
				{
					//показываем сообщение - все поля должны быть заполнены
					showAlert(ALERT_CODE_EMPTY);
				}
				else
				{
					// The event label includes the package name.
					easyTracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("route activity", "upload", "upload press = " + getPackageName(), null).build());
					//отправляем данные на сервер
					generateUploadJson();
				}
			}
		});
		
	}

	/**
	 * Empty override: this screen sets no action bar title of its own.
	 */
	@Override
	public void setActionBarTitle() 
	{	
		//do nothing
	}

}
