package cn.fenbedex.talkmoment.framework.webview;

/**
 * What a view that hosts a web page hears from it.
 */
public final class WebViewHost {

    private WebViewHost() {
    }

    /** Told once the page's document is ready for scripts. */
    public interface WebViewReadyListener {
        void onReady();
    }
}
