/*
 * Older variant of the category list, fed by main-menu rows keyed "title" and "button_id" instead
 * of the map list table. Each row gets a freshly built background that is lavender when pressed or
 * focused and white otherwise. The row shows the title, and a tap sends an analytics event and
 * builds an IntentChooser for the "map" type with the button id and title. SearchPoiFragment picks
 * this adapter only when the map list table is not available.
 */
package com.beldario.cityguides1055.map_module;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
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

import java.util.HashMap;

public class SearchPoiCategoriesAdapterOld extends BaseAdapter {
    final String LOG_TAG = "MarkersAdapter";
    Context context;
    /**
     * Looked up with the position as the key, so the keys must run from 0 to size-1.
     */
    SparseArray<HashMap<String, String>> array;
    StateListDrawable states;
    ShapeDrawable pressedSd;
    ShapeDrawable focusedSd;
    ShapeDrawable normalSd;
    TextView title;

    public SearchPoiCategoriesAdapterOld(Context context, SparseArray<HashMap<String, String>> array) {
        this.context = context;
        this.array = array;
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null for every position; the click listener built in getView holds each row's
        // data.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Log.d(LOG_TAG, "getView");
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            // Inflated without a parent, so layout params declared on the row root are not
            // resolved against the list.
            view = layoutInflater.inflate(R.layout.search_poi_categories_item, null);
        }
        // The drawables are built anew on every call, so each row gets its own background; the
        // fields only hold the last ones built.
        states = new StateListDrawable();
        pressedSd = new ShapeDrawable(new RectShape());
        pressedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[]{android.R.attr.state_pressed}, pressedSd);

        focusedSd = new ShapeDrawable(new RectShape());
        focusedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[]{android.R.attr.state_focused}, focusedSd);

        normalSd = new ShapeDrawable(new RectShape());
        normalSd.getPaint().setColor(Color.WHITE);
        // The empty state set matches any state, so it has to be added last: StateListDrawable
        // uses the first matching entry, and adding it earlier would hide the pressed and focused
        // colours.
        states.addState(new int[]{}, normalSd);

        view.setBackgroundDrawable(states);

        title = ((TextView) view.findViewById(R.id.search_poi_categories_item_title));
        final HashMap<String, String> item = array.get(position);
        // A row without a title keeps the text left on a recycled view.
        final Object name = item.get("title");
        if(name != null) {
            title.setText(name.toString());
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event label is the row title, so analytics record which category was tapped.
                EasyTracker.getInstance(context).send(MapBuilder.createEvent("search_category", "button_press", item.get("title"), null).build());
                if (name != null) {
                    IntentChooser intentChooser = new IntentChooser(context, "map", item.get("button_id"), name.toString());
                }

            }
        });
        return view;
    }
}
