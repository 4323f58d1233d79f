package com.beldario.cityguides1055.web_module;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldario.cityguides1055.helper.SubActivity;

/**
 * Menu type "webview": shows the page of the extra url, titled by the extra title.
 */
public class WebActivity extends SubActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // links open in the same view, not in a browser
        webView.setWebViewClient(new WebViewClient());
        mDrawer.addView(webView, 0);
        String url = getIntent().getStringExtra("url");
        if (url != null) webView.loadUrl(url);
    }

    @Override
    public void setActionBarTitle() {
        super.setActionBarTitle();
        String title = getIntent().getStringExtra("title");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && title != null) actionBar.setTitle(title);
    }
}
