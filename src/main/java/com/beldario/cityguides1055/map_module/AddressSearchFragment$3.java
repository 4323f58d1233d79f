/*
 * Editor action listener for the search field that hides the soft keyboard when the Done action
 * arrives and reports whether it handled the action.
 */
package com.beldario.cityguides1055.map_module;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class AddressSearchFragment$3 implements android.widget.TextView.OnEditorActionListener {
    final AddressSearchFragment this$0;

    AddressSearchFragment$3(AddressSearchFragment addresssearchfragment) {
        this$0 = addresssearchfragment;
    }

    @Override
    public boolean onEditorAction(TextView textview, int i, KeyEvent keyevent) {
        boolean flag;
        // 6 = EditorInfo.IME_ACTION_DONE: hide the keyboard
        if (i == 6) {
            flag = true;
            // "input_method" is the input method service name; the keyboard is closed for the
            // window that holds the current focus.
            InputMethodManager inputmethodmanager = (InputMethodManager) this$0.searchActivity.getSystemService("input_method");  
            inputmethodmanager.hideSoftInputFromWindow(this$0.searchActivity.getCurrentFocus().getWindowToken(), 0);
            
        } else {
            flag = false;
        }
        // True marks Done as consumed; any other action returns false so the field's default
        // handling runs.
        return flag;
    }
}
