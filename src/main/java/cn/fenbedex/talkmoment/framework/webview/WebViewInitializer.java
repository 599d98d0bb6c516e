package cn.fenbedex.talkmoment.framework.webview;

import android.app.Activity;
import android.webkit.WebSettings;

import unnamed.Logger2;

/**
 * Sets up a new bridge web view; subclasses add the page handlers of their view after the base
 * setup.
 */
public class WebViewInitializer {

    protected void setup(Activity parent, BridgeWebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
    }

    /** Handles a page message that the view's own handler does not: it is only logged. */
    protected void dispatchDefault(JsBridge jsBridge, BridgeWebView webView, JsBridge.Message message) {
        Logger2.log("web page message not handled: " + message);
    }
}
