/*
 * Focus listener on the search field that slides the search panel down through the fragment's
 * animation helper.
 */
package com.beldario.cityguides1055.map_module;

import android.view.View;

class AddressSearchFragment$4
    implements android.view.View.OnFocusChangeListener {
	
    final AddressSearchFragment this$0;

    AddressSearchFragment$4(AddressSearchFragment addresssearchfragment) {
        this$0 = addresssearchfragment;
    }

    @Override
    public void onFocusChange(View view, boolean flag) {
        // Runs on both focus gain and focus loss, since the flag is not checked.
        if(this$0.editText.isFocusableInTouchMode()) {
        	this$0.addressSearchAnimation.slideDown();
        }
    }
}
