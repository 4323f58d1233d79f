/*
 * Adds a single-line search field to the toolbar and shows or hides it together with the
 * activity's result container. It also runs a delayed search of the activity's current query. Both
 * views start hidden. displaySearchView(true) shows them, focuses the field and asks for the
 * keyboard, while displaySearchView(false) reverses that and cancels any pending search.
 * startLiveSearchHandler and stopLiveSearchHandler post and remove the same Runnable, so calling
 * stop before each start restarts the wait.
 */
package com.beldario.cityguides1055.map_module.easymap;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.beldario.cityguides1055.R;

/**
 * Search field in the easy map's toolbar, shown with the result rows under it. The live search
 * runs once typing has paused for LIVE_SEARCH_DELAY ms.
 */
public class EasyMapToolbarSearch {
    final int LIVE_SEARCH_DELAY = 500;

    EasyMapActivity easyMapActivity;
    public EditText toolbarSearchView;
    /**
     * Created without a looper, so it posts to the looper of the thread that builds this object,
     * and liveSearch runs on that thread.
     */
    Handler liveSearchHandler = new Handler();
    Runnable liveSearch = new Runnable() {
        @Override
        public void run() {
            // Reads typedQuery when it runs, not when it is posted, so the text searched is
            // whatever the activity holds 500 ms later.
            easyMapActivity.easyMapSearchHelper.startSearch(easyMapActivity.typedQuery);
        }
    };

    public EasyMapToolbarSearch(EasyMapActivity easyMapActivity, Toolbar toolbar) {
        this.easyMapActivity = easyMapActivity;
        toolbarSearchView = new EditText(easyMapActivity);
        toolbarSearchView.setSingleLine(true);
        toolbarSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        toolbarSearchView.setHint(R.string.default_search);
        toolbarSearchView.setVisibility(View.GONE);
        toolbar.addView(toolbarSearchView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        easyMapActivity.searchResultsContainer.setVisibility(View.GONE);
    }

    public void displaySearchView(boolean isShow) {
        InputMethodManager imm = (InputMethodManager) easyMapActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (easyMapActivity.getSupportActionBar() != null)
            easyMapActivity.getSupportActionBar().setDisplayShowTitleEnabled(!isShow);
        if (isShow) {
            toolbarSearchView.setVisibility(View.VISIBLE);
            easyMapActivity.searchResultsContainer.setVisibility(View.VISIBLE);
            toolbarSearchView.requestFocus();
            imm.showSoftInput(toolbarSearchView, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Cancelling first means a search queued just before closing never fires against the
            // hidden field.
            stopLiveSearchHandler();
            imm.hideSoftInputFromWindow(toolbarSearchView.getWindowToken(), 0);
            toolbarSearchView.clearFocus();
            toolbarSearchView.setVisibility(View.GONE);
            easyMapActivity.searchResultsContainer.setVisibility(View.GONE);
        }
    }

    public void startLiveSearchHandler() {
        liveSearchHandler.postDelayed(liveSearch, LIVE_SEARCH_DELAY);
    }

    public void stopLiveSearchHandler() {
        liveSearchHandler.removeCallbacks(liveSearch);
    }
}
