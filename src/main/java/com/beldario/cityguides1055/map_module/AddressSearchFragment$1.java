/*
 * Click handler for the offline option of the address search: it logs the choice, unchecks the
 * online radio, highlights the offline radio in lavender, clears the online highlight and then
 * checks offline.
 */
package com.beldario.cityguides1055.map_module;

import android.view.View;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;

class AddressSearchFragment$1 implements View.OnClickListener {
    final AddressSearchFragment this$0;

    AddressSearchFragment$1(AddressSearchFragment addresssearchfragment) {
        this$0 = addresssearchfragment;
    }

    @Override
    public void onClick(View view) {
        this$0.easyTracker.send(MapBuilder.createEvent("search", "address search", "offline check", null).build());
        this$0.onlineRadio.setChecked(false);
        this$0.offlineRadio.setBackgroundColor(this$0.getResources().getColor(R.color.Lavender));
        // -1 is opaque white, which removes the lavender highlight.
        this$0.onlineRadio.setBackgroundColor(-1);
        this$0.offlineRadio.setChecked(true);
    }
}
