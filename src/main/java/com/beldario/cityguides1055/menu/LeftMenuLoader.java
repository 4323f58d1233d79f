/*
 * Fills the navigation drawer list: it reads menu rows from LeftMenuDb once, caches them in
 * menuItems, binds them through LeftMenuAdapter and routes clicks to IntentChooser. The context
 * must be an Activity, since it is cast to find the drawer. The method does nothing if that
 * activity has no left_drawer view.
 */
package com.beldario.cityguides1055.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.LeftMenuDb;
import com.beldario.cityguides1055.helper.IntentChooser;
import com.beldario.cityguides1055.helper.Settings;

import java.util.HashMap;

public class LeftMenuLoader {

    /**
     * Cached rows; later calls reuse them and skip the query, though the database is still opened
     * and its table checked.
     */
    SparseArray<HashMap<String, String>> menuItems;

    public void loadLeftMenu(final Context context) {
        Activity activity = (Activity) context;
        ListView myListView = (ListView) activity.findViewById(R.id.left_drawer);

        if (myListView != null) {

            LeftMenuDb dbHelper = new LeftMenuDb(context, new Settings().getDbFileName(context));
            boolean isTableExists = dbHelper.ensureTable();
            if (isTableExists) {
                if (menuItems == null) {
                    String[] pFields = new String[]{"item_name", "item_type", "item_url", "button_id"};
                    // Rows are ordered by button_index, so list position follows that column.
                    String pOrder = "button_index ASC";
                    menuItems = dbHelper.query(pFields, pOrder);
                }

                if (menuItems != null && menuItems.size() != 0) {
                    LeftMenuAdapter menuAdapter = new LeftMenuAdapter(context, menuItems);
                    myListView.setAdapter(menuAdapter);
                    // a drawer item opens its screen by its type, like the main menu
                    myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
                            new IntentChooser(context, item.get("item_type"), item.get("item_url"), item.get("item_name"));
                        }
                    });
                }
            }
            // Closed on every path once the drawer view exists, including when the table is
            // missing; the drawer colors below are applied then too.
            dbHelper.closeDatabase();

            myListView.setBackgroundColor(Color.argb(255, 48, 58, 65));
            myListView.setDivider(new ColorDrawable(Color.GRAY));
            myListView.setDividerHeight(1);
        }
    }
}
