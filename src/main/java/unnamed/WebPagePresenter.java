package unnamed;

import android.webkit.WebView;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;

/**
 * The actions of a web page that go beyond the web view: a long-pressed image opens in the image
 * viewer, a chosen pop-menu item is reported back to the page's script, and back walks the page's
 * history before it closes the page.
 */
public class WebPagePresenter {

    private final WebPageView page;

    private WebPagePresenter(WebPageView page) {
        this.page = page;
    }

    /** Gives the page a presenter, and the callback when one is given. */
    public static WebPagePresenter bind(WebPageView page, WebPageView.WebPageCallbackAdapter callback) {
        WebPagePresenter presenter = new WebPagePresenter(page);
        page.setPresenter(presenter);
        if (callback != null) {
            page.setCallBack(callback);
        }
        return presenter;
    }

    /** Opens the long-pressed image in the full-screen image viewer. */
    public void onLongPressImage(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        FireworksManager.getInstance().openImage(new FireworksImageModel("{\"src\": \"" + url + "\"}"));
    }

    /** Closes the menu and tells the page's script which item was chosen. */
    public void onMenuItemClick(int id) {
        AppController.getInstance().dismissPopups();
        WebView webView = page.getWebView();
        if (webView != null) {
            webView.loadUrl("javascript:window.onMenuItemClick && window.onMenuItemClick(" + id + ")");
        }
    }

    /** Goes back in the page's history; false when there is none, so the page itself closes. */
    public boolean onBackPressed() {
        if (page.getWebView() != null && page.canGoBack()) {
            page.goBack();
            return true;
        }
        return false;
    }
}
