/*
 * Shows a web page whose url and title come in as intent extras, written by fillIntent and read
 * back in onCreate. The web view's history is saved with the activity, back walks through it
 * before leaving, and the view is destroyed with the activity.
 */
package com.pribelio.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.f2bmp4.videoeditor.R;

/**
 * Shows a document (the terms, the privacy policy) from a url in a web view under the common top
 * bar. Links inside the document open in the same view; back goes back through them first.
 */
public class TermsOfUseActivity extends BaseActivity {

    protected static final String EXTRA_URL = "web_page_url";
    protected static final String EXTRA_TITLE = "web_page_title";

    private WebView webView;

    public static Intent createIntent(Context context, String url, String title) {
        return fillIntent(new Intent(context, TermsOfUseActivity.class), url, title);
    }

    /**
     * Subclasses use this with their own activity class, so their intents carry the same two extra
     * keys that onCreate reads back; it returns the same intent so calls can be chained.
     */
    protected static Intent fillIntent(Intent intent, String url, String title) {
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        initCommonViews();
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTopBarTitle(title);
        }
        webView = findViewById(R.id.web_page_web_view);
        // A plain WebViewClient keeps link navigation inside this view instead of handing the url
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // restoreState returns null when the bundle holds no web view state, so the intent's url
        // is loaded as on a first start; a null url leaves the view empty.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            String url = getIntent().getStringExtra(EXTRA_URL);
            if (url != null) {
                webView.loadUrl(url);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
