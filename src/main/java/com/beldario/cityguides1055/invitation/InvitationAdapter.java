/*
 * Binds coupon rows held in a SparseArray to a list and lets each row's star switch the coupon's
 * favorite flag. Rows are looked up with data.get(position), so the array is expected to be keyed
 * 0 to size-1. getView fills the name, text and code, picks an image URL and sets the star from
 * is_favorite. A star tap writes the flipped flag to CouponsDb and asks the activity to refresh,
 * and updateData swaps in a new array and redraws the list.
 */
package com.beldario.cityguides1055.invitation;

import android.content.ContentValues;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CouponsDb;

import java.util.HashMap;

/**
 * Список купонов: название, текст, код и звездочка избранного
 */
public class InvitationAdapter extends BaseAdapter {

    InvitationMapActivity activity;
    SparseArray<HashMap<String, String>> data;

    public InvitationAdapter(InvitationMapActivity activity, SparseArray<HashMap<String, String>> data) {
        this.activity = activity;
        this.data = data;
    }

    public void updateData(SparseArray<HashMap<String, String>> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Переключить избранное купона в БД и перечитать список
     */
    final void toggleFavorite(HashMap<String, String> item) {
        ContentValues values = new ContentValues();
        // The new value is the negation of whether the stored string is "1": "1" gives false,
        // while "0" or a missing value gives true.
        values.put("is_favorite", !"1".equals(item.get("is_favorite")));

        CouponsDb couponsDb = new CouponsDb(activity);
        couponsDb.update(values, "_id=?", new String[]{item.get("_id")});
        couponsDb.closeDatabase();

        // item itself is not changed here, so the star shows the new state only after new data is
        // bound.
        activity.refreshMarkers();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // SparseArray.get looks up by key, not by index, so a key missing from the array returns
        // null.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.invitation_item, parent, false);
        }

        // final so the star's listener uses this row's item; a recycled view gets a new listener
        // on each bind, so it never acts on an earlier row's coupon.
        final HashMap<String, String> item = data.get(position);

        ((TextView) convertView.findViewById(R.id.invitation_item_name)).setText(item.get("name"));
        ((TextView) convertView.findViewById(R.id.invitation_item_text)).setText(item.get("text"));
        ((TextView) convertView.findViewById(R.id.invitation_item_code)).setText(item.get("code"));

        ImageView icon = (ImageView) convertView.findViewById(R.id.invitation_item_icon);
        String picUrl = item.get("pic_url_crop");
        // An empty or missing cropped URL falls back to pic_url.
        if (picUrl == null || picUrl.equals("")) {
            picUrl = item.get("pic_url");
        }
        if (picUrl != null && !picUrl.equals("")) {
            icon.setVisibility(View.VISIBLE);
            Picasso.with(activity).load(picUrl).placeholder(R.drawable.ic_noimage_small).into(icon);
        } else {
            // GONE rather than INVISIBLE, so a row without a picture takes no space for it.
            icon.setVisibility(View.GONE);
        }

        ImageView favorite = (ImageView) convertView.findViewById(R.id.invitation_item_favorite);
        favorite.setImageResource("1".equals(item.get("is_favorite")) ? R.drawable.ic_star_grey600_24dp : R.drawable.ic_star_outline_grey600_24dp);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite(item);
            }
        });

        return convertView;
    }
}
