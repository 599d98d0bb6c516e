/*
 * Builds a CustomWebView with a JsBridge added for page script, and sets web and chrome clients
 * that forward navigation, load, progress, title and prompt callbacks to one settable
 * WebClientListener. The ReadyListener is fixed at construction and hears only loads that reached
 * full progress. The initializer, when given, runs last, so its setup sees the finished view.
 */
package cn.fenbedex.talkmoment.framework.webview;

import android.app.Activity;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view whose page can message the app through its JsBridge. Page events go to the web
 * client listener; the ready listener hears when a page has finished loading.
 */
public class BridgeWebView extends CustomWebView {

    /** Told once a page has loaded, so that its host can run its scripts. */
    public interface ReadyListener extends WebViewHost.WebViewReadyListener {
    }

    public final JsBridge jsBridge = new JsBridge();
    private WebClientListener webClientListener;
    private final ReadyListener readyListener;

    public BridgeWebView(Activity activity, WebViewInitializer initializer, ReadyListener readyListener) {
        super(activity);
        this.readyListener = readyListener;
        // Pages reach the bridge as the JS_NAME global; handlers are registered on jsBridge.
        addJavascriptInterface(jsBridge, JsBridge.JS_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no listener, or a listener that returns false, the web view loads the url
                // itself.
                return webClientListener != null && webClientListener.shouldOverrideUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request form forwards to the string form, so both paths ask the listener in
                // the same way.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A finish reported below 100 progress still reaches the listener, as false, but
                // does not count as ready.
                boolean finished = view.getProgress() >= 100;
                if (webClientListener != null) {
                    webClientListener.onPageFinished(finished);
                }
                if (finished && BridgeWebView.this.readyListener != null) {
                    BridgeWebView.this.readyListener.onReady();
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The default progress handling runs unless a listener reports that it handled the
                // progress.
                if (webClientListener == null || !webClientListener.onProgressChanged(progress)) {
                    super.onProgressChanged(view, progress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (webClientListener != null) {
                    webClientListener.onReceivedTitle(view, title);
                }
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Returning false leaves the prompt to the web view's default handling.
                return webClientListener != null
                        && webClientListener.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        // Runs after the clients and the bridge are set, so any settings it changes are not
        // overwritten here.
        if (initializer != null) {
            initializer.setup(activity, this);
        }
    }

    public void setWebClientListener(WebClientListener listener) {
        webClientListener = listener;
    }
}
