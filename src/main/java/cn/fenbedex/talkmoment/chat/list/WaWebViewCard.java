/*
 * Chat card that shows a web page's video inside a WebView with a poster overlay on top. setModel
 * parses the card's JSON into a FireworksWebViewModel, sizes the view from it, loads a local start
 * page and, 200 ms later, the real URL. For the "web_url" type, a WebViewClient injects a script
 * on page finish: it reports the largest image through onFindPoster, then strips the page down to
 * its first video. The poster's play button plays that video by script and hides the poster;
 * release and stopWebView pause every video.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.framework.webview.CustomWebView;
import cn.fenbedex.talkmoment.framework.webview.JsInvoker;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;

import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.LayoutUtil;
import unnamed.Logger2;
import unnamed.RequestOptions;

public class WaWebViewCard extends WaChatBasicCard implements INoProGuard {

    /**
     * Parsed in setModel and read again by the delayed task, so a later setModel within 200 ms
     * changes what the earlier task loads.
     */
    private FireworksWebViewModel mFireworksWebViewModel;

    private WebContentView mContentView;
    /**
     * Created by WebContentView's constructor, which runs inside this card's constructor, so it is
     * set before setModel can use it.
     */
    private CustomWebView mWebView;

    /**
     * Pixel size from the model's dp values. Both are 0 until a model is parsed, and
     * WebContentView then measures to zero width and only its 32 dp of margin as height.
     */
    private int mWebViewWidth = 0;
    private int mWebViewHeight = 0;
    private PosterView mPosterView;

    public WaWebViewCard(Context context) {
        super(context, "webview");
        mContentView = new WebContentView(context);
    }

    @Override
    protected Drawable getContentRoundDrawable() {
        return getResources().getDrawable(R.drawable.dr_round_rect_white_bg);
    }

    @Override
    public void release() {
        super.release();
        // Pausing here stops playback when the card is released.
        stopWebView();
    }

    public void stopWebView() {
        if (mWebView == null) return;
        // Pauses every video element; on a page with none, the loop does nothing.
        JsInvoker.injectJsContent(mWebView, "var videos = document.getElementsByTagName('video');" +
                " for (var i = 0; i < videos.length; i++) {var video = videos[i]; video.pause();}", false);
    }

    @Override
    public FrameLayout getContent() {
        return mContentView;
    }


    @Override
    public void setModel(CardModel model) {
        // A repeat of the same model returns early, so the page isn't reloaded when the list
        // rebinds the card.
        if( model == this.mModel ) {
            return;
        }
        super.setModel(model);

        mFireworksWebViewModel = JsonMapper.fromJson(FireworksWebViewModel.class, model.getData());
        // Unparseable data leaves the card bound, with the WebView and the sizes from any previous
        // model untouched.
        if (mFireworksWebViewModel == null) return;

        int width = mFireworksWebViewModel.getWidth();
        int height = mFireworksWebViewModel.getHeight();

        // Example: a 300 by 200 model at density 3 gives 900 by 600 px here, while the injected
        // script below uses the raw 300 and 200 as CSS px.
        mWebViewWidth = LayoutUtil.dp(width);
        mWebViewHeight = LayoutUtil.dp(height);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            // Exposes this card to page scripts as videoRabbitHole. From API 17, only methods
            // marked @JavascriptInterface, here onFindPoster, can be called from the page.
            mWebView.addJavascriptInterface(this, "videoRabbitHole");
        }
        // A local start page loads at once; the real URL follows in the delayed task below.
        mWebView.loadUrl("file:///android_asset/black_startup.html");

        AppController.getInstance().postDelayed(new DelayedTask() {
            @Override
            public void execute() {
                Logger2.log("webcard", "start html load finish");
                String type = mFireworksWebViewModel.getType();
                Logger2.log("webcard", "tpye;" + type);

                String title = mFireworksWebViewModel.getVideoTitle();
                mPosterView.setTitle(title);
                Logger2.log("webcard", title);

                String url = mFireworksWebViewModel.getUrl();
                mWebView.onResume();
                mWebView.loadUrl(url);
                Logger2.log("webcard", "url:" + url);

                mContentView.requestLayout();

                mPosterView.setVisibility(VISIBLE);
                // With no type, the poster is hidden and the page is left as loaded. Types other
                // than "web_url" keep the poster but inject nothing, so no poster image arrives.
                if (type == null) {
                    mPosterView.setVisibility(GONE);
                } else if (type.equals("web_url")) {
                    // JavaScript is enabled only for this type. The client installed here runs the
                    // injection on each page finish of this WebView.
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            Logger2.log("webcard", "page finsih: inject JS");

                            // Picks the image with the largest naturalWidth times naturalHeight;
                            // an image of zero area never wins, because the search starts at 0.
                            // After 1000 ms the script empties the head, replaces the body with
                            // the first video, adds controls and sets the video to the model's
                            // width and height.
                            String js = "var imgs = document.getElementsByTagName('img');" +
                                    "console.log('imgs:' + imgs.length);" +
                                    "var bigImage;var maxArea = 0;" +
                                    "for (var i = 0; i < imgs.length; i++) {" +
                                      "var img = imgs[i]; " +
                                      "var w = img.naturalWidth; " +
                                      "var h = img.naturalHeight; " +
                                      "var s = w * h;" +
                                      "console.log('iamgearea:' + s); " +
                                      "if (s > maxArea) {" +
                                      "maxArea = s; bigImage = img}}; " +
                                    "if (bigImage) {console.log(bigImage.src);" +
                                    "videoRabbitHole.onFindPoster(bigImage.src);}" +
                                    "setTimeout(function() { " +
                                      "console.log('webcard: ddjdjdjjdjd');" +
                                      "document.head.innerHTML = ''; " +
                                      "document.body.style.margin = 0;" +
                                      "var video = document.getElementsByTagName('video')[0]; " +
                                      "document.body.innerHTML = video.outerHTML;" +
                                      "var video = document.getElementsByTagName('video')[0]; " +
                                      "video.setAttribute('controls', '');" +
                                      "video.style.width = '" + width + "px'; " +
                                      "video.style.height = '" + height + "px'; " +
                                    "}, 1000);";

                            JsInvoker.injectJsContent(mWebView, js, false);
                        }
                    });
                }
            }
        }, 200);
    }

    // 由注入的 JS 回调，传入页面中面积最大的图片地址，作为封面图加载
    @JavascriptInterface
    public void onFindPoster(final String imageUrl) {
        Logger2.print("webcard:" + imageUrl);
        // JavaScript-interface calls arrive on a WebView background thread, so the image load is
        // posted instead of touching the view from here.
        AppController.getInstance().post(new DelayedTask() {
            @Override
            public void execute() {
                ImageLoader
                        .from(getContext())
                        .load(imageUrl)
                       .apply(new RequestOptions()
                        .withOption(ImageOptions.DEFAULT))
                        .into(mPosterView.getPosterImage());
            }
        });
    }

    class WebContentView extends FrameLayout {

        private FrameLayout mWebContainer;

        public WebContentView(Context context) {
            super(context);

            // Dark container behind the WebView; the poster is added after it so it draws on top.
            mWebContainer = new FrameLayout(getContext());
            mWebContainer.setBackgroundColor(0xFF212121);

            addView(mWebContainer);

            mWebView = new CustomWebView(getContext());
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                // Lets playVideo's scripted play() start without a user touch inside the page.
                mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                mWebView.getSettings().setMixedContentMode(0);
            }
            mWebContainer.addView(mWebView);

            mPosterView = new PosterView(context);
            addView(mPosterView);

            mPosterView.getPlayButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    playVideo();
                }
            });
        }

        public void playVideo() {
            Logger2.log("webcard", "play!!!!!");
            JsInvoker.injectJsContent(mWebView, "var video = document.getElementsByTagName('video')[0]; video.play();", false);
            // Once hidden, the poster comes back only when the next delayed load in setModel shows
            // it again.
            mPosterView.setVisibility(GONE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Width is capped at the model width, and height comes only from the model. 32 dp is
            // added for a 16 dp margin above and below. Example: an offered 1080 px with a 900 by
            // 600 px model gives 900 by 696 px at density 3.
            width = Math.min(width, mWebViewWidth);
            int height = mWebViewHeight;

            LayoutUtil.measure(mWebContainer, width, height);
            LayoutUtil.measure(mPosterView, width, height);

            setMeasuredDimension(width, height + LayoutUtil.dp(32));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Both children start 16 dp down, filling the band between the margins.
            LayoutUtil.layout(mWebContainer, 0, LayoutUtil.dp(16));
            LayoutUtil.layout(mPosterView, 0, LayoutUtil.dp(16));
        }
    }

    /**
     * Layers, back to front: poster image, a dark scrim at 0x66 alpha, the title and the play
     * button.
     */
    class PosterView extends FrameLayout {

        private ImageView mPosterImage;
        private ImageButton mPlayButton;
        private TextView mTitleView;
        private View mScrim;
        private int mPadding;
        private int mButtonSize;

        public PosterView(Context context) {
            super(context);
            setBackgroundColor(0xFF212121);

            mPadding = LayoutUtil.dp(16);
            mButtonSize = LayoutUtil.dp(72);

            mPosterImage = new ImageView(context);
            mPosterImage.setBackgroundColor(0xFF212121);
            addView(mPosterImage);

            mScrim = new View(context);
            mScrim.setBackgroundColor(0x66212121);
            addView(mScrim);

            mTitleView = new TextView(context);
            mTitleView.setTextColor(0xFFFFFFFF);
            mTitleView.setTextSize(18);
            addView(mTitleView);

            mPlayButton = new ImageButton(context);
            mPlayButton.setImageResource(R.drawable.icon_video_pause);
            mPlayButton.setBackgroundColor(0);
            addView(mPlayButton);
        }

        public ImageButton getPlayButton() {
            return mPlayButton;
        }

        public ImageView getPosterImage() {
            return mPosterImage;
        }

        public void setTitle(String t) {
            mTitleView.setText(t);
            setBackgroundColor(0xFF212121);
            // Resetting the background and dropping the image lets a rebound card start from a
            // blank poster until onFindPoster loads a new one.
            mPosterImage.setImageDrawable(null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // The title band is the width less 16 dp of padding on each side, and 32 dp high.
            LayoutUtil.measure(mTitleView, width - mPadding * 2, LayoutUtil.dp(32));
            LayoutUtil.measure(mPlayButton, mButtonSize, mButtonSize);
            LayoutUtil.measure(mPosterImage, width, height);
            LayoutUtil.measure(mScrim, width, height);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.layout(mPosterImage, 0, 0);
            LayoutUtil.layout(mScrim, 0, 0);
            LayoutUtil.layout(mTitleView, mPadding, 0);

            int x = (getMeasuredWidth() - mButtonSize) / 2;
            // Vertical centring uses mWebViewHeight, which equals this view's height because
            // WebContentView measures the poster at that height. Example: a 600 px height and a
            // 216 px button (72 dp at density 3) give y = 192.
            int y = (mWebViewHeight - mButtonSize) / 2;
            LayoutUtil.layout(mPlayButton, x, y);
        }
    }


}
