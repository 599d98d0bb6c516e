package cn.fenbedex.talkmoment.framework.webview;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Runs script in a page.
 */
public final class JsInvoker {

    private JsInvoker() {
    }

    /**
     * Runs the script in the page; asScriptTag puts it into a script element of the document
     * instead, so that it stays part of the page.
     */
    public static void injectJsContent(WebView webView, String js, boolean asScriptTag) {
        if (webView == null || js == null || js.isEmpty()) {
            return;
        }
        String script = js;
        if (asScriptTag) {
            script = "(function(){var s=document.createElement('script');s.text=" + JSONObject.quote(js)
                    + ";document.head.appendChild(s);})();";
        }
        webView.evaluateJavascript(script, null);
    }
}
