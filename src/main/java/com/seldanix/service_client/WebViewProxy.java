/*
 * Shows a full-size WebView added on top of an activity's content, and later removes and destroys
 * it.
 */
package com.seldanix.service_client;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A WebView shown over the host activity's content.
 */
public class WebViewProxy {
    private final Activity mActivity;
    private WebView mWebView = null;

    public WebViewProxy(Activity host_activity) {
        mActivity = host_activity;
    }

    public void showView(String url) {
        mWebView = new WebView(mActivity);
        // addContentView adds the view beside the existing content, so the original views stay and
        // the web view covers them.
        mActivity.addContentView(mWebView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.loadUrl(url);
    }

    public void destroyView(Runnable callback) {
        if (mWebView != null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        // The callback runs whether or not a view was shown.
        if (callback != null) {
            callback.run();
        }
    }
}
