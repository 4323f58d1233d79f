/*
 * Text watcher that saves each edit of the search field as the fragment's query and, once it is
 * long enough, runs the offline or online address search picked by the radio buttons.
 */
package com.beldario.cityguides1055.map_module;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.analytics.tracking.android.MapBuilder;

class AddressSearchFragment$5
    implements TextWatcher {
    final AddressSearchFragment this$0;

    AddressSearchFragment$5(AddressSearchFragment addresssearchfragment) {
        this$0 = addresssearchfragment;
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
    }

    @Override
    public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
        this$0.myTextQuery = charsequence.toString();
        // An event is sent only when the length is exactly 6; typing "Berlin" logs once, and again
        // only if edits bring the text back to six characters.
        if(this$0.myTextQuery.length() == 6) {
        	this$0.easyTracker.send(MapBuilder.createEvent("search", "address search by name", this$0.myTextQuery, null).build());
        }
        // short queries are not searched
        if(this$0.myTextQuery.length() > 3) {
        	
        	if(this$0.offlineRadio.isChecked()) {
            	this$0.searchByAddressOffline();
            } 
            else {
            	this$0.searchByAddressOnline(); 
            }
        	
        }

    }
}
