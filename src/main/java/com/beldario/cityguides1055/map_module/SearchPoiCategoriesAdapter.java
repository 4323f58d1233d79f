/*
 * Lists map categories as tappable rows, each showing the "map_name" of one entry and carrying its
 * "map_id". A tap inside EasyMapActivity switches that activity's map in place through
 * openCategoryInsideList. There, isPrimaryCategory decides whether the first-level map id or the
 * current map id is set. In any other context the tap sends an analytics event and builds an
 * IntentChooser for the "map" type with the row's id and name.
 */
package com.beldario.cityguides1055.map_module;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.IntentChooser;
import com.beldario.cityguides1055.map_module.easymap.EasyMapActivity;

import java.util.HashMap;

public class SearchPoiCategoriesAdapter extends BaseAdapter {
    final String LOG_TAG = "SearchPoiCategories";
    Context context;
    /**
     * Rows are read with the list position as the key, so the keys must run from 0 to size-1 for
     * every row to be found.
     */
    SparseArray<HashMap<String, String>> array;
    TextView title;
    boolean isPrimaryCategory;

    public SearchPoiCategoriesAdapter(Context context, SparseArray<HashMap<String, String>> array, boolean isPrimaryCategory) {
        this.context = context;
        this.array = array;
        this.isPrimaryCategory = isPrimaryCategory;
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; each row's data reaches its click listener through the
        // closure built in getView instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            // Inflating against the parent without attaching gives the row layout params from the
            // list; a recycled view is reused as is, so the title and click listener are replaced
            // on every call.
            view = layoutInflater.inflate(R.layout.search_poi_categories_item, viewGroup, false);
        }
        title = ((TextView) view.findViewById(R.id.search_poi_categories_item_title));

        final HashMap<String, String> item = array.get(position);
        final Object name = item.get("map_name");
        // A row without a name keeps whatever text the recycled view showed before.
        if(name != null) {
            title.setText(name.toString());
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String mapId = item.get("map_id");
                // Rows shown inside EasyMapActivity change that activity's map directly; elsewhere
                // the tap goes through analytics and IntentChooser.
                if(context instanceof EasyMapActivity){
                    openCategoryInsideList(mapId);
                }else {

                    EasyTracker.getInstance(context).send(MapBuilder.createEvent("search_category", "button_press", item.get("map_name"), null).build());
                    if (name != null) {
                        IntentChooser intentChooser = new IntentChooser(context, "map", mapId, name.toString());
                    }
                }
            }
        });
        return view;
    }

    /**
     * Reached only when the context is an EasyMapActivity, so the cast holds. It calls
     * clearParameters first, then stores mapId either in mapIdFirst and calls setCatalog for a
     * primary list, or in mapId and calls refreshAllPossibleFragments otherwise.
     */
    final void openCategoryInsideList(String mapId){
        Log.d(LOG_TAG, "mapId = " + mapId);
        EasyMapActivity easyMapActivity = (EasyMapActivity)context;
        if(easyMapActivity != null){
            easyMapActivity.clearParameters();
            if(isPrimaryCategory){
                easyMapActivity.mapIdFirst = mapId;
                easyMapActivity.setCatalog();
            }else{
                easyMapActivity.mapId = mapId;
                easyMapActivity.refreshAllPossibleFragments();
            }
        }
    }
}
