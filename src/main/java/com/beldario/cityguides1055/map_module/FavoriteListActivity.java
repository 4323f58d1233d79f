/*
 * Lists every point whose favorite flag is "1" in the compact markers store, or shows the
 * empty-list tip when there are none. Rows are read once in onCreate, ordered by id, then
 * re-sorted by MapHelper before being given to MarkersAdapter.
 */
package com.beldario.cityguides1055.map_module;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CompactMarkersDb;
import com.beldario.cityguides1055.database.DbManager;
import com.beldario.cityguides1055.helper.SubActivity;

import java.util.HashMap;

public class FavoriteListActivity extends SubActivity {
    @Override
    public void setActionBarTitle() {
        //doNothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_listview);

        TextView tip = (TextView) findViewById(R.id.map_listView_no_user_markers_tip);
        ListView lv = (ListView) findViewById(R.id.map_listView);
        // The list's padding is cleared.
        lv.setPadding(0, 0, 0, 0);


        DbManager db = new CompactMarkersDb(this);

        String nodesArray[] = new String[] {"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "author"};
        String where = "favorite=?";
        String[] whereArgs = new String[]{"1"};
        String orderBy = "id";
        // Fetches only the columns the adapter and sorting use; the nulls leave grouping, having
        // and limit unset.
        SparseArray<HashMap<String, String>> f_data = db.query(nodesArray, where, whereArgs, null, null, orderBy, null);

        if(f_data != null && f_data.size() > 0) {
            tip.setVisibility(View.GONE);

            MapHelper mapHelper = new MapHelper(myPreferencesManager);
            // No location is passed, so the order comes from MapHelper's handling of a null
            // location rather than from distance.
            MarkersSorted[] sorted = mapHelper.sortData(null, f_data);

            lv.setAdapter(new MarkersAdapter(this, sorted, null, null));
        } else {
            tip.setVisibility(View.VISIBLE);
        }

        // Closed only after the rows have been read and handed to the adapter.
        db.closeDatabase();
    }

}
