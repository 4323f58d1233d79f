/*
 * Click handler for the online option of the address search: it logs the choice, checks the online
 * radio, highlights it in lavender, clears the offline highlight and unchecks offline.
 */
package com.beldario.cityguides1055.map_module;

import android.view.View;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.cityguides1055.R;

class AddressSearchFragment$2 implements View.OnClickListener {
    final AddressSearchFragment this$0;

    AddressSearchFragment$2(AddressSearchFragment addresssearchfragment) {
        this$0 = addresssearchfragment;
    }

    @Override
    public void onClick(View view) {
        this$0.easyTracker.send(MapBuilder.createEvent("search", "address search", "online check", null).build());
        this$0.onlineRadio.setChecked(true);
        this$0.onlineRadio.setBackgroundColor(this$0.getResources().getColor(R.color.Lavender));
        // -1 is opaque white, which removes the lavender highlight.
        this$0.offlineRadio.setBackgroundColor(-1);
        this$0.offlineRadio.setChecked(false);
    }
}
