/*
 * Shows a web page in a BridgeWebView below a title bar whose back action pops the view and whose
 * action button shares the page. The web client listener decides per link whether to load in place
 * or push a new WebPageView, and lets an optional WebPageCallbackAdapter act first on URLs,
 * progress and prompts. Page scripts reach the view through the JsBridge handler registered in
 * createWebView, which records the selected share content. A presenter set from outside receives
 * image long presses, pop-up menu clicks and back presses, and onReady injects a bundled script
 * once per view.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.corelib.core.utils.ObjectUtils;
import cn.fenbedex.corelib.core.ui.BaseViewGroup;
import cn.fenbedex.corelib.core.ui.ContainerView;
import cn.fenbedex.corelib.core.ui.PopMenu;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.framework.share.ShareManager;
import cn.fenbedex.talkmoment.framework.webview.BridgeWebView;
import cn.fenbedex.talkmoment.framework.webview.JsBridge;
import cn.fenbedex.talkmoment.framework.webview.JsInvoker;
import cn.fenbedex.talkmoment.framework.webview.WebClientListener;
import cn.fenbedex.talkmoment.framework.webview.WebViewInitializer;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页的view
 * 接H5 JS通信
 */
public class WebPageView extends BaseViewGroup implements BridgeWebView.ReadyListener {

    public static Setting debugSwitch = new Setting(ValueType.BOOLEAN, "webview_debug_key", false);
    /**
     * Height in dp by which the web container is enlarged and shifted upward, hiding that much of
     * the page top; 0 disables it.
     */
    protected int webViewHiddenHeight;
    /**
     * Receives long presses on images, menu clicks and back presses.
     */
    protected WebPagePresenter presenter;
    protected String url;
    private ContainerView webContainer;
    private ImageView logoView;
    /**
     * Optional; when null, URL, progress and prompt hooks fall back to this view's defaults.
     */
    private WebPageCallbackAdapter callBack;
    protected TitleBar2 titleBar;
    protected BridgeWebView webView;
    private WebPageLayout contentLayout;
    /**
     * Set after the first onReady so the script injection and onDocumentReady run once.
     */
    private boolean ready;
    /**
     * 0 means nothing selected, 1 a "p" entry and 2 an "img" entry, as set by
     * setSelectedShareContent.
     */
    private int shareType;
    private String shareContent;
    protected boolean canGoBackFlag;
    /**
     * Cleared on each in-place navigation so the next progress report is swallowed by
     * onProgressChanged.
     */
    private boolean firstProgressSeen = false;
    private boolean pendingNavigation = false;

    class WebPageLayout extends BaseViewGroup {

        public WebPageLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // The logo is a fixed 32dp square, positioned in onLayout below.
            LayoutUtil.measure(logoView, LayoutUtil.dp(32), LayoutUtil.dp(32));

            setMeasuredDimension(width, height);
            // Example: a hidden height of 44dp on a 2x screen adds 88px, so the container is 88px
            // taller than this layout and onLayout places it at -88, pushing the first 88px of the
            // page above the visible area.
            if (webViewHiddenHeight != 0) {
                ViewLayoutUtils.measure(webContainer, width, height + ViewLayoutUtils.dp2px(getContext(), webViewHiddenHeight));
            } else {
                ViewLayoutUtils.measure(webContainer, width, height);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (webViewHiddenHeight != 0) {
                ViewLayoutUtils.layout(webContainer, 0, -ViewLayoutUtils.dp2px(getContext(), webViewHiddenHeight));
            } else {
                ViewLayoutUtils.layout(webContainer, 0, 0);
            }
            // The logo's right edge sits 36dp from the right and its bottom 36dp from the top, so
            // a 32dp logo starts 4dp down.
            LayoutUtil.layout(logoView, getMeasuredWidth() - LayoutUtil.dp(36) - logoView.getMeasuredWidth(),
                    LayoutUtil.dp(36) - logoView.getMeasuredHeight());
        }
    }

    /**
     * Afterwards getTitle and getUrl return null; a pushed sub-page calls this when it is removed.
     */
    public void destroyWebView() {
        webView.destroy();
        webView = null;
    }

    /**
     * True only when a callback is set and it claims the link.
     */
    private boolean checkLinkCallback(final String link){
        if(callBack!=null && callBack.shouldOverrideUrl(link)){
            return true;
        }
        return false;
    }

    public WebPageView(Context context) {
        super(context);

        contentLayout = new WebPageLayout(context);
        // The context is cast to Activity, so this view must be created with an Activity context.
        webView = createWebView((Activity) context);
        webView.setWebClientListener(new WebClientListener() {

            @Override
            public boolean shouldOverrideUrl(String s) {
                DebugLog.debug("alex +++ over ride " + s);
                // javascript: URLs are never taken over here.
                if(s.startsWith("javascript:")){
                    return false;
                }
                if(!ObjectUtils.isEmpty(s) && s.startsWith("http") ) {
                    // A link opens in a new pushed page when the callback claims it or when the
                    // current page URL begins with the news prefix tested here; any other http or
                    // https link loads in this view.
                    if(checkLinkCallback(s) || url.startsWith("http://news.example")){
                        // 在新页面中打开链接
                        final WebPageView subPage = new WebPageView(getContext());
                        WebPagePresenter.bind(subPage,null);
                        subPage.loadUrl(s);
                        // The router callback delegates back navigation to the sub-page's own
                        // history and destroys its WebView once the page is removed.
                        AppController.getInstance().pushView(subPage, new ActivityRouter.Callback() {
                            @Override
                            public boolean canGoBack() {
                                return subPage.canGoBack();
                            }

                            @Override
                            public void goBack() {
                                subPage.goBack();
                            }

                            @Override
                            public void onRemoved() {
                                super.onRemoved();
                                subPage.destroyWebView();
                            }

                            @Override
                            public boolean onInterceptTouch(boolean right, MotionEvent ev, View view) {
                                return false;
                            }

                            @Override
                            public boolean isSwipeBackEnabled() {
                                return true;
                            }
                        });
                    }else{
                        // 在当前页面中加载
                        firstProgressSeen=false;
                        pendingNavigation = false;
                        // Returning false lets the WebView load the link itself, after the
                        // progress flag above is reset for the new page.
                        return false;
                    }
                    return true;
                }


                // Non-http links, including empty ones, are left to the WebView.
                return false;
            }

            @Override
            public void onPageFinished(boolean finished) {
                // A page that did not finish cancels any pending share download.
                if (!finished) {
                    ShareManager.getInstance().cancelDownload();
                }
            }

            @Override
            public boolean onProgressChanged(int progress) {
                // The callback gets the first say; if it handles the report nothing else happens.
                if (callBack != null && callBack.onProgressChanged(progress)) return true;

                // After a reset, the first report with progress up to 100 is marked seen and
                // consumed by returning true; later reports return false.
                if (!firstProgressSeen) {
                    if (progress <= 100) {
                        firstProgressSeen = true;
                        return true;
                    }
                }

                return false;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String msg, String defaultValue, JsPromptResult result) {
                // Without a callback the prompt is reported as handled by returning true.
                if (callBack != null) return callBack.onJsPrompt(view, url, msg, defaultValue, result);
                else return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }
        });

        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only this view's own WebView is handled; for image and image-link hits
                // HitTestResult gives the image URL as its extra.
                if (v != webView) return false;

                WebView.HitTestResult result = webView.getHitTestResult();
                DebugLog.info("setOnLongClickListener result type=" + result.getType() + ";data=" + result.getExtra());

                if (result != null) {
                    int type = result.getType();
                    if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        // Without a presenter the long press is not consumed, so default handling
                        // continues.
                        if (presenter != null) {
                            presenter.onLongPressImage(result.getExtra());
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        webContainer = new ContainerView(context);
        webContainer.addView(webView);
        contentLayout.addView(webContainer);

        logoView = new ImageView(context);
        logoView.setImageResource(R.drawable.webpage_logo);

        // contentLayout is added after the logo, so it is drawn above it.
        addView(logoView);
        addView(contentLayout);

        setBackgroundColor(getResources().getColor(R.color.color_black_padding_1));

        titleBar = new TitleBar2(context);
        titleBar.setBackAction(new DelayedTask() {
            @Override
            public void execute() {
                AppController.getInstance().popView();
            }
        });

        titleBar.setAction(new DelayedTask() {
            @Override
            public void execute() {
                // getDes is null in this class; subclasses can override it to add a description.
                ShareManager.getInstance().shareLink(getTitle(),getUrl(),webView,getDes());
            }
        });

        titleBar.setActionDrawable(R.drawable.webpage_share);

        addView(titleBar);
    }


    public void setCallBack(WebPageCallbackAdapter callBack) {
        this.callBack = callBack;
    }


    public void setPresenter(WebPagePresenter presenter) {
        this.presenter = presenter;
    }

    public void loadUrl(String u) {
        if (u != null && !u.startsWith("http")) {
            u = "http://" + u;
        }

        url = u;
        webView.loadUrl(url);
    }

    public WebView getWebView() {
        return webView;
    }

    private BridgeWebView createWebView(final Activity activity) {
        BridgeWebView view = new BridgeWebView(activity,
                new WebViewInitializer() {
                    @Override
                    protected void setup(Activity parent, BridgeWebView webView) {
                        super.setup(parent, webView);
                        JsBridge jsBridge = webView.jsBridge;
                        // The handler is registered under setSelectedShareContent but switches on
                        // the message name, acting on setSelectedShareContent and getInnerHTML and
                        // ignoring other names.
                        jsBridge.registerHandler("setSelectedShareContent", new JsBridge.Handler() {
                            @Override
                            public void handle(JsBridge.Message jsMessage) {
                                if (jsMessage == null) {
                                    dispatchDefault(jsBridge, webView, jsMessage);
                                } else {
                                    DebugLog.debug("alex", "on jsMessage callback : " + jsMessage.toString());
                                    switch (jsMessage.name) {
                                        case "setSelectedShareContent": {
                                            setSelectedShareContent(jsMessage.data);
                                            break;
                                        }
                                        case "getInnerHTML": {
                                            onGetInnerHTML(jsMessage.data);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        });
                    }
                }, this);
        WebSettings settings = view.getSettings();
        settings.setGeolocationEnabled(true);
        settings.setDatabaseEnabled(true);
        // Geolocation data lives in the app-private directory named geolocation, which getDir
        // creates when absent.
        settings.setGeolocationDatabasePath(activity.getDir("geolocation", 0).getPath());
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCachePath(WebFileUtils.getAppCachePath());
        settings.setDatabasePath(WebFileUtils.getDatabasePath());
        // setMixedContentMode exists from API 21; compatibility mode lets an https page load some
        // http content.
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        return view;
    }

    private void onGetInnerHTML(String html) {
        DebugLog.info("alex ++++ onGetInnerHTML  " + html);
    }

    private void setSelectedShareContent(String t) {
        // Empty input clears the selection to type 0 with empty content.
        if (ObjectUtils.isEmpty(t)) {
            shareType = 0;
            shareContent = "";
            return;
        }

        try {
            // Only the first array element is read: [{"img":"a.png"}] gives type 2 and content
            // a.png, "p" is checked before "img", and an object with neither key leaves the
            // previous selection.
            JSONArray array = new JSONArray(t);
            JSONObject obj = array.getJSONObject(0);
            if (obj.has("p")) {
                shareType = 1;
                shareContent = obj.getString("p");
            } else if (obj.has("img")) {
                shareType = 2;
                shareContent = obj.getString("img");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showPopMenu(int[] ids, int[] strings) {
        // ids and strings are parallel arrays of equal length; each item takes its id and title
        // from the same index.
        if (ids == null || strings == null || ids.length != strings.length) {
            return;
        }

        WebPopMenu menu = new WebPopMenu(getContext());
        menu.setPopMenuClickListener(new PopMenu.OnItemClickListener() {
            @Override
            public void onItemClick(int index, int id) {
                // The menu reports the clicked item's id, not its index, to the presenter.
                WebPageView.this.presenter.onMenuItemClick(id);
            }
        });

        for (int i = 0; i < ids.length; i++) {
            WebPopMenuItem item = new WebPopMenuItem(getContext());
            item.setId(ids[i]);
            item.setTitle(strings[i]);
            menu.addItem(item);
        }
        AppController.getInstance().showPopMenu(menu, (Point) null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        // The title bar is measured first because the content gets the remaining height below it.
        ViewLayoutUtils.measure(titleBar, width, 0);
        ViewLayoutUtils.measure(contentLayout, width, height - titleBar.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewLayoutUtils.layout(titleBar, 0, 0);
        int top = titleBar.getMeasuredHeight();

        // Content starts right under the title bar, at its measured height.
        ViewLayoutUtils.layout(contentLayout, 0, top);
    }

    public boolean canGoBack() {
        // Back history comes from the WebView itself.
        return webView.canGoBack();
    }

    public void setCanGoBack(boolean canGoBack) {
        this.canGoBackFlag = canGoBack;
    }

    public void goBack() {
        webView.goBack();
    }

    protected String getDes() {
        return null;
    }

    protected String getTitle() {
        if (webView != null)
            return webView.getTitle();
        else
            return null;
    }

    protected String getUrl() {
        if (webView != null)
            return webView.getUrl();
        else
            return null;
    }

    public void setWebViewHiddenHeight(int webViewHiddenHeight) {
        this.webViewHiddenHeight = webViewHiddenHeight;
    }

    public boolean handleBack() {
        // Back handling is left entirely to the presenter, which must be set before this is
        // called.
        if (presenter.onBackPressed()) return true;

        return false;
    }

    @Override
    public void onReady() {
        // Later ready callbacks skip injection, so the asset format.js is added to the page once
        // per view.
        if (!ready) {
            String jquery = WebFileUtils.readAsset(getContext(), "format.js");
            JsInvoker.injectJsContent(webView, jquery, false);

            if (callBack != null) {
                callBack.onDocumentReady();
            }
        }

        ready = true;
    }

    /**
     * Each method does nothing, and its false returns leave URL and progress decisions to
     * WebPageView; being an inner class, it needs an enclosing WebPageView to be created.
     */
    public class WebPageCallbackAdapter implements WebClientListener {

        public void onDocumentReady() {

        }

        @Override
        public void onPageFinished(boolean finished) {

        }

        @Override
        public boolean onProgressChanged(int progress) {
            return false;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {

        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String msg, String defaultValue, JsPromptResult result) {
            return false;
        }

        @Override
        public boolean shouldOverrideUrl(String s) {
            return false;
        }
    }
}
