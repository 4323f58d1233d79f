/*
 * Dialog button listener that responds to the press by starting the fragment's online address
 * search.
 */
package com.beldario.cityguides1055.map_module;

import android.content.DialogInterface;

class AddressSearchFragment$7 implements DialogInterface.OnClickListener {
	
	final AddressSearchFragment this$0;
	
	AddressSearchFragment$7(AddressSearchFragment addresssearchfragment) {
			this$0 = addresssearchfragment;
	}
	
	@Override
	public void onClick(DialogInterface dialoginterface, int i) {
		this$0.searchByAddressOnline(); 
	}

}
