package cn.fenbedex.talkmoment.framework.webview;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A frame around a web view that keeps its links inside the page; setup makes the web view.
 */
public class WebViewWrapper extends FrameLayout {

    private CustomWebView webView;

    public WebViewWrapper(Context context) {
        super(context);
    }

    public void setup() {
        if (webView != null) {
            return;
        }
        webView = new CustomWebView(getContext());
        webView.setWebViewClient(new WebViewClient());
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void loadUrl(String url) {
        setup();
        webView.loadUrl(url);
    }

    public WebView getWebView() {
        return webView;
    }
}
