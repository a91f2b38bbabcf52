/*
 * Opens a single page full screen in a WebView built in code.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Renrivo.android.slitte.data.model.Tab;

/**
 * Shows the Tab passed as extra INTENT_EXTRA_TAPP by loading its URL.
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With a WebViewClient set, links the page follows load in this same WebView instead of
        // going to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        Tab tab = (Tab) getIntent().getSerializableExtra("INTENT_EXTRA_TAPP");
        webView.loadUrl(tab.getUrl());
    }
}
