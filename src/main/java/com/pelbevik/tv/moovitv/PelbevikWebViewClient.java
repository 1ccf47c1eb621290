package com.pelbevik.tv.moovitv;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the WebView once a page has finished loading and lets the loading logos go 3 s later.
 */
public class PelbevikWebViewClient extends WebViewClient {
    private MainActivity mActivity;

    public PelbevikWebViewClient(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Runs for every finished page load, not only the first, so the view is made visible each
        // time.
        view.setVisibility(View.VISIBLE);
        mActivity.hideCustomLoadingLogo(true);
    }
}
