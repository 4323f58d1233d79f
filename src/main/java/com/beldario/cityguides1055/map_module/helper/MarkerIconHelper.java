/*
 * Chooses the map marker icon for a point's attribute map according to which activity the helper
 * was built with, and can return it as a Bitmap. getDrawableIcon dispatches on the Context type:
 * route maps get a numbered circle from the point's stored order, favorite route maps get a circle
 * with the uppercased route name, and other maps get a favorite, recommended or normal pin
 * resource. The circles are drawn at runtime by getDrawableWithText in the theme title color from
 * colorsManager. Whenever a route lookup finds no row, the favorite or normal pin is used instead.
 */
package com.beldario.cityguides1055.map_module.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.RoutePointsDb;
import com.beldario.cityguides1055.database.RouteDb;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.helper.Helper;
import com.beldario.cityguides1055.map_module.FavoriteMapActivity;
import com.beldario.cityguides1055.map_module.route.FavoriteRouteMapActivity;
import com.beldario.cityguides1055.map_module.route.RouteMapActivity;

import java.util.HashMap;

public class MarkerIconHelper {
	
	final String LOG_TAG = "MarkerIconHelper";
	/**
	 * The Context also acts as the mode switch: its runtime class decides in getDrawableIcon which
	 * icon rules apply, and it supplies resources and database access.
	 */
	Context context;
	ThemeColorHelper colorsManager;
	
	public MarkerIconHelper(Context context){
		this.context = context;
		colorsManager = new ThemeColorHelper(context);
	}
	
	private Drawable getDrawableById(int id){
		return context.getResources().getDrawable(id);
	}
	
	/**
	 * Favorite wins over recommended, so a map with favorite "1" and recommended "1" gets the
	 * favorite pin. Missing or non-numeric values stay 0 and give the normal pin.
	 */
	private Drawable getIconForNormalMap(HashMap<String, String> hashMap){
		Drawable dr = null;
		int favorite = 0;
		int recommended = 0;
		
		Object fav = hashMap.get("favorite");
		Object rec = hashMap.get("recommended");
		
		if (fav != null) {
			try {
				favorite = Integer.parseInt(fav.toString()); 
			} catch(Exception ex){}
		}
		if (rec != null) {
			try {
				recommended = Integer.parseInt(rec.toString()); 
			} catch(Exception ex){}
		}
		
		if (favorite == 1) { 
			dr = getDrawableById(R.drawable.favorite_pin);
		} else {
			if (recommended == 1){ 
				dr = getDrawableById(R.drawable.icon_map_recommended);
			} else {
				dr = getDrawableById(R.drawable.normal_pin);
			}
		}
		
		return dr;
	}
	
	/**
	 * The icon shows the point's position in the route. my_order is zero-based, so a row with
	 * my_order 2 is drawn as "3". Both server_id and map_id must be present for the lookup. If
	 * either is absent or no row matches, the favorite or normal pin is used.
	 */
	private Drawable getIconForRouteMap(HashMap<String, String> hashMap){
		SparseArray <HashMap <String, String>> routePoints;
		Drawable dr = null;
		int favorite = 0;
		int order = 0;
		
		Object fav = hashMap.get("favorite");
		Object serverId = hashMap.get("server_id");
		Object mapId = hashMap.get("map_id");
		
		if (fav != null) {
			try {
				favorite = Integer.parseInt(fav.toString()); 
			} catch(Exception ex){}
		}
		
		RoutePointsDb db = new RoutePointsDb(context);
		if ((serverId != null) && (mapId != null)) {
			
			routePoints = db.query(new String[]{"my_order"}, "server_id=? AND map_id=?", new String[] {serverId.toString(), mapId.toString()});
			if (routePoints.size() > 0) {
				Log.d(LOG_TAG, "My order= " + routePoints.get(0).get("my_order"));
				try { 
					order = Integer.parseInt(routePoints.get(0).get("my_order")); 
				} catch(Exception ex){}
				// If my_order fails to parse, order stays 0 and the circle reads "1".
				order++;
				dr = getDrawableWithText(order+"", 26, 26);
			}
		}
		db.close();
		if (dr == null) {
			if (favorite == 1) { 
				dr = getDrawableById(R.drawable.favorite_pin);
			} else {
				dr = getDrawableById(R.drawable.normal_pin);
			}
		}
		
		return dr;
		
	}
	
	/**
	 * Looks up the point's map_id by server_id, then the route's name by that id, and draws the
	 * uppercased name in a circle. A point listed under several routes uses the first row
	 * returned.
	 */
	private Drawable getIconForFavoriteRouteMap(HashMap<String, String> hashMap){
		SparseArray <HashMap <String, String>> routePoints;
		Drawable dr = null;
		int favorite = 0;
		
		Object fav = hashMap.get("favorite");
		Object serverId = hashMap.get("server_id");
		
		if (fav != null) {
			try {
				favorite = Integer.parseInt(fav.toString()); 
			} catch(Exception ex){}
		}
		
		RoutePointsDb db = new RoutePointsDb(context);
		db.open();
		
		if ((serverId != null)) {
			
			routePoints = db.query(new String[]{"map_id"}, "server_id=?", new String[] {serverId.toString()});
			
			db.close();
			
			if (routePoints.size() > 0) {
				
				String routeId = routePoints.get(0).get("map_id");
			
				
				RouteDb routeDb = new RouteDb(context);
	
				SparseArray <HashMap <String, String>> routes = routeDb.query(new String[]{"name"}, "id=?", new String[] {routeId});
				routeDb.close();
				
				if (routes.size() > 0) {
					String text = routes.get(0).get("name").toUpperCase();
					dr = getDrawableWithText(text, 36, 26);
				}
			}
		} else {
			db.close();
		}
		if (dr == null) {
			if (favorite == 1) { 
				dr = getDrawableById(R.drawable.favorite_pin);
			}  else {
				dr = getDrawableById(R.drawable.normal_pin);
			}
		}
		
		return dr;
	}
	
	/**
	 * Draws a filled circle in the theme title color on a transparent square bitmap and centers
	 * the text on it in white at text size 18. A null text becomes an empty string, which gives a
	 * plain circle.
	 */
	private Drawable getDrawableWithText(String text, int diam, int textDiam) {
		Drawable dr;
		
		if (text == null) {
			text = "";
		}
		
		// the bitmap is square, both sides come from diam
		float radius = Helper.dipToPixels(context, diam);
		float textRadius = Helper.dipToPixels(context, diam);
		// drawText places text by its baseline, not its middle, so the baseline is moved 3 dp
		// below the vertical center to make the glyphs sit roughly centered.
		float defaultOffset = Helper.dipToPixels(context, 3);
		int width = (int)radius;
		int height = (int)textRadius;
		
		Bitmap bmOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
		Canvas canvas = new Canvas(bmOverlay); 
		Paint paintTitle = new Paint();
		paintTitle.setAntiAlias(true);
		paintTitle.setColor(colorsManager.getTitleColor());
		paintTitle.setStyle(Paint.Style.FILL); 
		canvas.drawCircle(width/2f, width/2f, width/2f, paintTitle);
		paintTitle.setColor(Color.WHITE);
		paintTitle.setAntiAlias(true);
		paintTitle.setTextSize(18);
		paintTitle.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, width/2f, height/2f+(int)defaultOffset, paintTitle);
		
		dr = new BitmapDrawable(context.getResources(), bmOverlay);
		
		return dr;
	}
	
	public Bitmap getBitmapIcon(HashMap<String, String> hashMap){
		return drawableToBitmap(getDrawableIcon(hashMap));
	}
	
	/**
	 * The checks run in a fixed order: RouteMapActivity is tested first, and both favorite
	 * activity classes share the route-name rule.
	 */
	public Drawable getDrawableIcon(HashMap<String, String> hashMap){
		
		if (context instanceof RouteMapActivity) {
			return getIconForRouteMap(hashMap);
		} else {
			if ((context instanceof FavoriteRouteMapActivity) || (context instanceof FavoriteMapActivity)) {
				return getIconForFavoriteRouteMap(hashMap);
			} else {
				return getIconForNormalMap(hashMap);
			}
					
		}
	}
	
	/**
	 * A BitmapDrawable, such as the circles from getDrawableWithText, returns its own bitmap
	 * without redrawing. Any other drawable is rendered at its intrinsic size onto a new ARGB_8888
	 * bitmap.
	 */
	private Bitmap drawableToBitmap (Drawable drawable) {
	    Bitmap bitmap;

	    if (drawable instanceof BitmapDrawable) {
	        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
	        bitmap = bitmapDrawable.getBitmap();
	    } else {
	        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);
	    }

	    return bitmap;
	}
	
}
