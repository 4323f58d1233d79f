/*
 * Binds an array of MarkersSorted entries, each holding a map of string fields, into list rows.
 * Each row shows the name, distance, map type, icon and a recommended mark, with share, favorite
 * and open actions. The constructor reads saved routes from RouteDb and the favorite count from
 * FavoriteHelper to set up the two circle views. It keeps a route flag that is later handed to
 * every row's favorite button. Opening a row either returns the place as an activity result to a
 * favorites screen or passes it to SuperMapActivity. refreshListView swaps the array and triggers
 * a rebind.
 */
package com.beldario.cityguides1055.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.MapListDb;
import com.beldario.cityguides1055.database.RouteDb;
import com.beldario.cityguides1055.theme.ThemeColorHelper;
import com.beldario.cityguides1055.helper.Settings;
import com.beldario.cityguides1055.map_module.route.FavoriteRouteMapActivity;

import java.util.HashMap;
import java.util.Locale;

public class MarkersAdapter extends BaseAdapter {

    final String LOG_TAG = "MarkersAdapter";

    Context context;
    MarkersSorted array[];
    /**
     * Route rows keyed by position, each with id and name; only the size is used here.
     */
    SparseArray <HashMap<String,String>> routes;

    int mainColor;
    /**
     * True when at least one route is saved; it stays false if the route database cannot be
     * opened.
     */
    boolean isUserHaveRoutes = false;
    CircleView circleView;
    CircleSmallView circleSmallView;
    FavoriteHelper favoriteHelper;

    /**
     * Map id to map name lookup that getTypeByMapId checks before querying MapListDb.
     */
    HashMap <String,String> itemTypes = new HashMap <>();


    public MarkersAdapter(Context context,MarkersSorted array[], CircleView circleView, CircleSmallView circleSmallView) {
        this.context = context;
        this.array = array;
        mainColor = new ThemeColorHelper(this.context).getTitleColor();

        this.circleView = circleView;
        this.circleSmallView = circleSmallView;

        RouteDb routeDb = new RouteDb(this.context);
        if (routeDb.openDatabase()) {
            String [] mFromColumns = {"id", "name"};
            routes = routeDb.selectAll(mFromColumns,"id ASC");
            if (routes.size() > 0)
                isUserHaveRoutes = true;

        }
        routeDb.closeDatabase();

        favoriteHelper = new FavoriteHelper(this.context);
        int favoriteCount = favoriteHelper.getFavoriteCount();
        // The big circle shows the favorite count and vibrates when that count is zero. The small
        // circle appears with animation only when favorites exist but no route has been saved.
        if (circleView!=null) {
            circleView.setCircleText(""+favoriteCount);
            if (favoriteCount == 0)
                circleView.startVibration();
        }
        if (circleSmallView!=null) {
            if (favoriteCount > 0 && isUserHaveRoutes == false)
                circleSmallView.showCircleWithAnimate();
        }
    }

    /**
     * Null or empty ids give an empty string. Otherwise the cache is checked, then the map_name of
     * the first row of a map_id=? query on the database file named by Settings is used.
     */
    private String getTypeByMapId (String mapId) {
        Log.d(LOG_TAG,"Map id = "+mapId);
        String name = "";
        if (mapId!=null && mapId.equals("")==false) {

            name = itemTypes.get(mapId);

            if (name == null || name.equals("")) {
                Settings settings = new Settings();
                MapListDb mapListDb = new MapListDb(this.context, settings.getDbFileName(this.context));
                if(mapListDb.openDatabase()) {
                    String mapId_Names[] = {"map_name"};
                    String mapId_Where = "map_id=?";
                    String arr[] = {mapId};

                    SparseArray<HashMap<String, String>> maps = mapListDb.query(mapId_Names, mapId_Where, arr, null, null, null, null);

                    if (maps!=null && maps.size()>0) {
                        name = maps.get(0).get("map_name");
                        itemTypes.put(mapId, name);
                    }
                }
                mapListDb.closeDatabase();
            }
        }
        return name;
    }

    static class ViewHolder{
        TextView title,cite,open, itemType;
        ImageView icon, share,onMap,recommendedBookmark;
        LinearLayout main;
        ImageView favoriteButton;
    }

    /**
     * The context must be an Activity. On the favorite list and favorite route map screens, the
     * place is returned as a result and the screen closes. The result holds latitude and longitude
     * parsed to doubles, the name, and server_id as search_server_id, so item needs numeric
     * coordinate strings. Any other context is cast to SuperMapActivity.
     */
    final void open(HashMap <String,String> item) {
        Activity activity = (Activity) this.context;
        if (activity instanceof FavoriteListActivity || activity instanceof FavoriteRouteMapActivity) {
            Intent intent = new Intent();
            intent.putExtra("latitude", Double.valueOf(item.get("latitude")));
            intent.putExtra("longitude", Double.valueOf(item.get("longitude")));
            intent.putExtra("name", item.get("name"));
            intent.putExtra("search_server_id", item.get("server_id"));
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            final SuperMapActivity superMapActivity = (SuperMapActivity) this.context;
            superMapActivity.openContactPageActivity(item);
        }
    }

    @Override
    public int getCount() {
        return array.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(LOG_TAG,"getView");
        ViewHolder holder = new ViewHolder();

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView==null) {
            convertView = inflater.inflate(R.layout.contacts_listview_item, parent, false);
        }

        holder.title    = (TextView)  convertView.findViewById(R.id.contacts_listview_title);
        holder.cite     = (TextView)  convertView.findViewById(R.id.contacts_listview_cite);
        holder.itemType = (TextView)  convertView.findViewById(R.id.contacts_listview_type);
        holder.icon     = (ImageView) convertView.findViewById(R.id.contacts_listview_icon);
        holder.open     = (TextView)  convertView.findViewById(R.id.contacts_listview_open);
        holder.main     = (LinearLayout)  convertView.findViewById(R.id.contacts_listview_item_main);
        holder.share    = (ImageView)  convertView.findViewById(R.id.contacts_listview_share);
        holder.onMap    = (ImageView)  convertView.findViewById(R.id.contacts_listview_on_map);
        holder.favoriteButton    = (ImageView)  convertView.findViewById(R.id.contacts_listview_favorite_button);

        final HashMap<String,String> item = array[position].item;
        Log.d(LOG_TAG,"item = "+item);

        // Listeners are reattached on every bind because rows are recycled, and each must capture
        // this position's item rather than the one a reused view last showed.
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                // The shared text is the name followed by the raw coordinate strings, for example
                // "Cafe (52.1, 4.3)".
                sharingIntent.putExtra(Intent.EXTRA_TEXT, item.get("name") + " (" + item.get("latitude") + ", " + item.get("longitude") + ")");
                sharingIntent.setType("text/plain");
                context.startActivity(sharingIntent);
            }
        });

        holder.open.setText(context.getString(R.string.more_info).toUpperCase());
        holder.open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(item);
            }
        });

        // A result of 0 from checkObjectIdInDB selects ic_star_grey600_24dp; any other result
        // selects the outline star.
        if(favoriteHelper.checkObjectIdInDB(item.get("server_id")) == 0) {
            holder.favoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_grey600_24dp));
        } else {
            holder.favoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
        }

        // FavoriteHelper attaches the star's click handling and receives both circle views and the
        // route flag.
        favoriteHelper.setOnClickListenerFromMarkers(holder.favoriteButton, item,circleView,circleSmallView,isUserHaveRoutes);

        Object nameObj = item.get("name");
        if (nameObj!=null)
            holder.title.setText(nameObj.toString());
        else
            holder.title.setText("");

        String distString = "";
        // Distance is shown only when nonzero. It is treated as kilometres and printed with two
        // decimals. For US and GB locales it is divided by 1.609344 instead, so 5 km becomes 3.11
        // miles. String.format uses the default locale, so the decimal separator can be a comma.
        if (array[position].distance!=0) {
            if (!Locale.getDefault().getCountry().equals("US") && !Locale.getDefault().getCountry().equals("GB")) {
                float distF = array[position].distance;
                distString = String.format("%.2f", distF) + " " + context.getString(R.string.default_kilometers);
            }
            else
            {
                //mile (UK) = 1.609344 kilometre (km);
                float distF = (float) (array[position].distance / 1.609344);
                distString = String.format("%.2f", distF) + " " + context.getString(R.string.default_mills);
            }
            holder.cite.setText(distString);
            holder.cite.setTextColor(mainColor);
        } else {
            holder.cite.setText("");
        }

        String author = item.get("author");
        String icon_url = item.get("icon_url");
        // The icon view is hidden when icon_url is null or empty, and made visible otherwise.
        if (icon_url!=null && icon_url.equals("")==false) {
            holder.icon.setVisibility(View.VISIBLE);
            Picasso.with(context).load(icon_url).placeholder(R.drawable.ic_noimage_small).into(holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        // Each bind can open and query the map list database for the type name.
        String itemType = getTypeByMapId(item.get("map_id"));
        holder.itemType.setText(itemType);
        if (author!=null && author.equals("Yelp")) {
        } else
        if (author==null || !author.equals("Foursquare")) {
        }

        // recommended mark
        holder.recommendedBookmark = (ImageView)  convertView.findViewById(R.id.contacts_listview_recommended);

        String rec = item.get("recommended");
        // Only the exact string "1" shows the recommended bookmark. Missing or other values hide
        // it, which also clears a mark left on a recycled row.
        if (rec != null && rec.equals("1")) {
            holder.recommendedBookmark.setVisibility(View.VISIBLE);
        } else {
            holder.recommendedBookmark.setVisibility(View.GONE);
        }

        // Tapping anywhere on the row does the same as the more info button.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(item);
            }
        });

        return convertView;
    }

    /**
     * Replaces the whole data set; notifyDataSetChanged makes the list call getCount and getView
     * again against the new array.
     */
    public void refreshListView(MarkersSorted[] array) {
        this.array = array;
        Log.d(LOG_TAG,"array.length = "+array.length);
        notifyDataSetChanged();
    }
}
