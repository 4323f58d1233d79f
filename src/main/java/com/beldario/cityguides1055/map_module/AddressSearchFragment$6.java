/*
 * Dialog button listener whose handler is empty, so pressing that button runs no code of the
 * fragment's own.
 */
package com.beldario.cityguides1055.map_module;

import android.content.DialogInterface;

class AddressSearchFragment$6 implements DialogInterface.OnClickListener {
	
	final AddressSearchFragment this$0;
	
	AddressSearchFragment$6(AddressSearchFragment addresssearchfragment) {
			this$0 = addresssearchfragment;
	}
	
	@Override
	public void onClick(DialogInterface dialoginterface, int i) { }

}
