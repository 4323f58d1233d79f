/*
 * Pop-up offering a premium purchase, a close button, a "don't show" checkbox and a fixed list of
 * promoted apps. The checkbox writes its state under DONT_SHOW_KEY each time it changes. The
 * subtitle adds an offline-map mention when shouldShowOffer allows it. Each promoted row opens a
 * store page or an IntentChooser, and clicks are reported to analytics.
 */
package com.beldario.cityguides1055.start;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.Helper;
import com.beldario.cityguides1055.helper.IntentChooser;
import com.beldario.cityguides1055.helper.MyPreferencesManager;

import java.util.ArrayList;
import java.util.Locale;

public class PopUpActivity extends Activity implements View.OnClickListener {

    EasyTracker analytics;
    ArrayList<PopUpItem> items = new ArrayList<PopUpItem>();
    LinearLayout mainLayout;
    public static String DONT_SHOW_KEY = "is_pop_up_dont_show";

    /**
     * Tries the market scheme first. If no activity handles it, ActivityNotFoundException leads to
     * opening the same package page on the Play Store website.
     */
    final void openMarket(String packageName) {
        analytics.send(MapBuilder.createEvent("pop up", "click", packageName, null).build());

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void addItemViews() {
        // Row height is 72 dp converted to pixels, so rows have the same physical size on any
        // screen density.
        int height = (int) new Helper(this).dipToPixel(72);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        for (final PopUpItem item : items) {
            // The view is inflated without a parent, so its layout params come from params when it
            // is added to mainLayout.
            View view = inflater.inflate(R.layout.pop_up_item, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

            ((TextView) view.findViewById(R.id.pop_up_item_title)).setText(item.title);
            ((TextView) view.findViewById(R.id.pop_up_item_subtitle)).setText(item.subtitle);
            ((Button) view.findViewById(R.id.pop_up_item_button)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Type 0 opens the store page and type 1 goes through IntentChooser.
                            // Any other type does nothing on click.
                            if (item.type == 0)
                                openMarket(item.packageName);
                            else if (item.type == 1) {
                                analytics.send(MapBuilder.createEvent("pop up", "click", item.packageName, null).build());
                                new IntentChooser(PopUpActivity.this, item.packageName, null, null);
                            }
                        }
                    }
            );
            mainLayout.addView(view, params);
        }
    }

    private ArrayList<PopUpItem> buildItems() {
        ArrayList<PopUpItem> result = new ArrayList<PopUpItem>();

        result.add(new PopUpItem(
                getString(R.string.offline_navigator),
                "",
                "com.examplekids.navigator",
                0
        ));

        result.add(new PopUpItem(
                getString(R.string.cheap_flights),
                "",
                "com.examplemaps.flights",
                0
        ));

        result.add(new PopUpItem(
                getString(R.string.trip_planner),
                "",
                "com.examplemaps.tripplanner",
                0
        ));
        return result;
    }

    /**
     * Needs mainLayout to be assigned. Rows already in the layout are not removed, so each call
     * appends another full set.
     */
    public void refreshItems() {
        items = buildItems();

        addItemViews();
    }

    public boolean shouldShowOffer(){
        MyPreferencesManager preferencesManager = new MyPreferencesManager(this);
        String isMapPaid = preferencesManager.loadStringPreferences("is_offline_map_paid");
        String langOnStart = preferencesManager.loadStringPreferences("start_default_language");
        String currentLanguage = Locale.getDefault().getLanguage();
        // True only when is_offline_map_paid is not "0" and the language saved at start differs
        // from the current one. For example, paid 1, start en and current de gives true, while
        // paid 0 always gives false.
        return !(isMapPaid.equals("0") || langOnStart.equals(currentLanguage));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pop_up_buy:
                // Uses the same IntentChooser as the promoted rows, with premium_access, and then
                // closes the pop-up.
                new IntentChooser(this, "premium_access", null, null);
                finish();
                break;
            case R.id.pop_up_close:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_up);

        analytics = EasyTracker.getInstance(this);

        ((Button) findViewById(R.id.pop_up_buy)).setOnClickListener(this);
        TextView subTitle = (TextView) findViewById(R.id.pop_up_coffee_subtitle);
        String text = getString(R.string.disable_advertising);
        if (shouldShowOffer()) text+=" + "+getString(R.string.map_offline_map).toLowerCase();
        subTitle.setText(text);

        ((Button) findViewById(R.id.pop_up_close)).setOnClickListener(this);

        CheckBox dontShow = (CheckBox) findViewById(R.id.pop_up_dont_show);
        final MyPreferencesManager manager = new MyPreferencesManager(this);

        dontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                manager.saveBooleanPreferences(DONT_SHOW_KEY, isChecked);
            }
        });

        // Must be assigned before refreshItems, which adds rows into this layout.
        mainLayout = (LinearLayout) findViewById(R.id.pop_up_main);

        refreshItems();
    }
}
