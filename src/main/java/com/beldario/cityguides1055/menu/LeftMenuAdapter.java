/*
 * Feeds drawer rows to a ListView: each row is a string map whose item_name becomes the title and
 * whose item_type picks the icon through iconFor. Rows come from a SparseArray looked up by key,
 * so getCount and getView agree only when the keys are exactly 0 to size minus one; a missing key
 * yields a null row.
 */
package com.beldario.cityguides1055.menu;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides1055.R;

import java.util.HashMap;

/**
 * Adapter over rows keyed by position; getItem returns the row, getItemId a placeholder.
 */
public class LeftMenuAdapter extends BaseAdapter {

    Context context;
    SparseArray<HashMap<String, String>> items;
    /**
     * Views of the row bound most recently; getView overwrites them on every call.
     */
    ImageView iconView;
    TextView titleView;
    final String logTag = "LeftMenuSqlAdapter";

    public LeftMenuAdapter(Context context, SparseArray<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Maps a row type to its drawable, and any unknown type gets the info icon. itemType must not
     * be null, since equals is called on it.
     */
    private int iconFor(String itemType) {
        if (itemType.equals("main")) {
            return R.drawable.ic_home_grey600_24dp;
        } else if (itemType.equals("favorites")) {
            return R.drawable.ic_favorite_grey600_24dp;
        } else if (itemType.equals("invitation")) {
            return R.drawable.ic_event_grey600_24dp;
        } else if (itemType.equals("route")) {
            return R.drawable.ic_explore_grey600_24dp;
        } else if (itemType.equals("link_to_single_guide")) {
            return R.drawable.ic_file_download_black_24dp;
        } else if (itemType.equals("apps_relations")) {
            return R.drawable.ic_map_grey600_24dp;
        } else if (itemType.equals("add_company")) {
            return R.drawable.ic_add_grey600_24dp;
        } else if (itemType.equals("contact_us")) {
            return R.drawable.ic_mail_grey600_24dp;
        } else if (itemType.equals("settings")) {
            return R.drawable.ic_settings_grey600_24dp;
        } else if (itemType.equals("premium_access")) {
            return R.drawable.ic_cake_grey600_24dp;
        } else if (itemType.equals("picture")) {
            return R.drawable.ic_directions_subway_grey600_24dp;
        } else {
            return R.drawable.ic_info_grey600_24dp;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row view is reused; only a null one is inflated, and it is not attached to
        // the parent because the ListView does that itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.left_menu_item, parent, false);
        }

        HashMap<String, String> item = items.get(position);
        String itemType = item.get("item_type");

        titleView = (TextView) convertView.findViewById(R.id.left_menu_item_title);
        Object titleText = item.get("item_name");
        // With no item_name the title is left as it was, so a recycled view keeps the text of its
        // earlier row.
        if (titleText != null) {
            titleView.setText(titleText.toString());
        }

        iconView = (ImageView) convertView.findViewById(R.id.left_menu_item_icon);
        int iconResId = iconFor(itemType);
        if (iconResId == 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageResource(iconResId);
            iconView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
