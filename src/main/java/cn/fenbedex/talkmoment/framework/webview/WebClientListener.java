package cn.fenbedex.talkmoment.framework.webview;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

/**
 * Hears what a bridge web view's page does: navigations, loading, titles and prompts.
 */
public interface WebClientListener {
    /** True when the listener handles the url itself, so the page does not load it. */
    boolean shouldOverrideUrl(String url);

    /** finished is false when the load was left before its end. */
    void onPageFinished(boolean finished);

    /** True when the listener handled the progress. */
    boolean onProgressChanged(int progress);

    boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result);

    void onReceivedTitle(WebView view, String title);
}
