/*
 * Shows a list of related guides loaded from the url extra and opens the tapped one through
 * IntentChooser. onCreate places the bind layout in the drawer and, only when the url extra is
 * present, starts MyTaskGet with the bind_loader progress bar. The answer reaches loadResults,
 * which fills two index-aligned lists of titles and package names and binds the titles to the
 * ListView. setActionBarTitle lets the base class set its title first and then replaces it with
 * the title extra.
 */
package com.beldario.cityguides1055.binder_module;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.IntentChooser;
import com.beldario.cityguides1055.helper.MyTaskGet;
import com.beldario.cityguides1055.helper.SubActivity;

import java.util.ArrayList;

/**
 * Menu type "easy_apps_relations": the related guides listed at the extra url, a JSON array of
 * items shaped like the startup JSON's pop_up_items (title, uri = package name). A tap opens the
 * guide in the store.
 */
public class RegionBindActivity extends SubActivity {
    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.bind, null, false);
        mDrawer.addView(view, 0);
        listView = (ListView) findViewById(R.id.bind_list);
        String url = getIntent().getStringExtra("url");
        // Without a url no task runs and the list gets no adapter, so it stays blank.
        if (url != null) {
            new MyTaskGet(this, "RegionBindActivity", (ProgressBar) findViewById(R.id.bind_loader)).execute(url);
        }
    }

    // MyTaskGet's callback: null or anything but an array shows an empty list
    public void loadResults(Object result) {
        // titles and packages are filled in the same order, so a row's position picks its package
        // in the click listener.
        final ArrayList<String> titles = new ArrayList<String>();
        final ArrayList<String> packages = new ArrayList<String>();
        if (result instanceof org.json.simple.JSONArray) {
            for (Object o : (org.json.simple.JSONArray) result) {
                org.json.simple.JSONObject item = (org.json.simple.JSONObject) o;
                // String.valueOf turns a missing key into the text "null" instead of throwing.
                titles.add(String.valueOf(item.get("title")));
                packages.add(String.valueOf(item.get("uri")));
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new IntentChooser(RegionBindActivity.this, "link_to_single_guide", packages.get(position), titles.get(position));
            }
        });
    }

    @Override
    public void setActionBarTitle() {
        super.setActionBarTitle();
        String title = getIntent().getStringExtra("title");
        ActionBar actionBar = getSupportActionBar();
        // Both checks leave the base class's title in place when there is no action bar or no
        // title extra.
        if (actionBar != null && title != null) actionBar.setTitle(title);
    }
}
