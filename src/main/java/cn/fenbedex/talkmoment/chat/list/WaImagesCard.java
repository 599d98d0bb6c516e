/*
 * Shows a chat card for an image message: the first image of the card's data is drawn with rounded
 * corners, a "共N张" count label when the card holds more than one image, and an expand button for
 * long images. setModel parses the card data into a FireworksImageModel, sizes the view from the
 * declared size, builds one image request and loads it through loadUrl. Once the real image
 * arrives, the listener sizes it again from its true size. The outer card and the inner
 * ImagesContentView share the image view, the size fields and mTransformParam. The content view's
 * onMeasure reads those size fields, so every size change goes through resetWidthAndHeight
 * followed by a posted relayout.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.chat.ChatRoomView;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.lab.LabManager;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BitmapCalculator;
import unnamed.EventTracker;
import unnamed.FireworksManager;
import unnamed.GifDrawable;
import unnamed.GlideException;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.LayoutUtil;
import unnamed.RequestBuilder;
import unnamed.RequestListener;
import unnamed.RequestOptions;
import unnamed.RoundTransform;
import unnamed.SizeTransform;
import unnamed.StringUtils;
import unnamed.Target;

public class WaImagesCard extends WaChatBasicCard implements INoProGuard {
    /**
     * Size constants are in dp; the fields below turn them into pixels with LayoutUtil.dp.
     */
    private static final int SINGLE_BITMAP_HEIGHT = 140;

    private static final int MIN_BITMAP_WIDTH = 60;
    private static final int MAX_BITMAP_HEIGHT = 160;
    private static final int MIN_BITMAP_HEIGHT = 60;
    private String mUrl = "";

    private ShowAllButton mShowAllBtn;

    /**
     * A translucent black bar, 40dp tall, laid over the bottom of a long image. Its text
     * ("点击查看长图") asks the user to tap to see the whole image.
     */
    class ShowAllButton extends FrameLayout {
        private TextView hintView;
        private int padding = LayoutUtil.dp(8);

        public ShowAllButton(@NonNull Context context) {
            super(context);

            hintView = new TextView(context);
            hintView.setTextColor(0xffffffff);
            hintView.setText("点击查看长图");
            hintView.setTextSize(14);
            hintView.setGravity(Gravity.CENTER);
            hintView.setPadding(padding, padding, padding, padding);
            addView(hintView);

            setBackgroundColor(0x99000000);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The bar's width is whatever width the parent offers. The label is measured at
            // exactly that width, with an unspecified height spec (size 0), so its height follows
            // its text plus the 8dp padding.
            int usefulWidth = MeasureSpec.getSize(widthMeasureSpec);
            hintView.measure(MeasureSpec.makeMeasureSpec(usefulWidth, MeasureSpec.EXACTLY), 0);

            setMeasuredDimension(usefulWidth, ViewLayoutUtils.dp(getContext(), 40));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centres the label vertically. For example, if the label is 36px tall inside a 120px
            // bar, its top is (120 - 36) / 2 = 42.
            LayoutUtil.setPosition(hintView, 0, (getMeasuredHeight() - hintView.getMeasuredHeight()) / 2);
        }

    }

    /**
     * Holds the image, the count label with its gradient backing, and the expand bar. The
     * constructor assigns the outer card's mImageView, mNum and mShowAllBtn, so the card's methods
     * only work after this view has been built in the card constructor.
     */
    class ImagesContentView extends FrameLayout implements View.OnLongClickListener {
        public boolean showAllClicked = false;
        public View divider;

        public ImagesContentView(Context context) {
            super(context);
            mImageView = new CachedImageView(getContext());
            mImageView.setIsBigImg(true);

            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap does nothing unless the first image has a URL and the model's type
                    // is 999.
                    if (mFireworksImgModel != null && !TextUtils.isEmpty(mFireworksImgModel.getUrl(0))) {
                        if (mFireworksImgModel.type == 999) {
                            // The text field of the card's JSON data goes with the report.
                            // extractText gives "" when the field is missing or the JSON does not
                            // parse, so the event then carries an empty string.
                            String extra = extractText(mModel.getData());

                            if(extra != null && !"".equals(extra)){
                                LabManager.getInstance().reportState(ChatEvent.create("action_img_start", extra));
                            }else{
                                LabManager.getInstance().reportState(ChatEvent.create("action_img_start", ""));
                            }


                            /*  点击查看图片用户行为上报 */
                            EventTracker.getInstance().onEvent(getContext(), "comment_pic");


                            // When the opened image model reports an update, the card image is
                            // rebuilt through loadUrl.
                            mFireworksImgModel.setOnUpdateCallback(new ResultCallback2<Integer>() {
                                @Override

                                public void onResult(Integer integer) {
                                    loadUrl();
                                }
                            });

                            if (mModel.getModel() instanceof CardData) {
                                mFireworksImgModel.legoId = ((CardData) mModel.getModel()).lastUpdateTime;
                            }

                            // 0 and -1 both count as "no id" here. In either case the id from the
                            // card's state model is used instead of the CardData update time.
                            if (mFireworksImgModel.legoId == 0 || mFireworksImgModel.legoId==-1) {
                                mFireworksImgModel.legoId = mModel.getStateModel().getLegoId();
                            }

                            FireworksManager.getInstance().openImage(mFireworksImgModel);
                        }
                    }
                }
            });

            // Long presses on the image are consumed, so they do not reach the parent or trigger
            // any other long-click handling.
            mImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });

            addView(mImageView);

            divider = new View(context);
            // The gradient view is sized and placed exactly under the count label, giving the
            // white text a darker backing.
            divider.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_pic_gradient));
            addView(divider);

            mNum = new TextView(context);
            mNum.setTextSize(14);
            mNum.setTextColor(0x99f9f9f9);
            addView(mNum);

            this.setOnLongClickListener(this);

            // 全部
            mShowAllBtn = new ShowAllButton(context);
            mShowAllBtn.setVisibility(GONE);
            mShowAllBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // showAllClicked is set on every tap, even when the height is not changed.
                    showAllClicked = true;
                    // 展开长图
                    if (mTransformParam != null && mTransformParam.isLongImage &&
                            mSingleBitmapHeight == mTransformParam.getHeight()) {
                        mSingleBitmapHeight = mTransformParam.fullHeight;
                        resetWidthAndHeight(mSingleBitmapWidth, mSingleBitmapHeight);
                        mShowAllBtn.setVisibility(GONE);
                    }

                    ChatRoomView chatView = (ChatRoomView) ChatRoomController.getInstance().getChatRootView();
                    if (chatView != null) {
                        final WaChatListView listView = chatView.getMultiChatView().getChatListView();

                        // The 200ms delay gives the relayout from resetWidthAndHeight time to
                        // finish before the image position is read.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int offset = getTopOffset(mImageView);
                                int statusBarHeight = ViewLayoutUtils.getStatusBarHeight(getContext());
                                int topMargin = ViewLayoutUtils.dp(getContext(), 56);
                                // Scrolls the chat list so that the image top sits just below the
                                // status bar and a 56dp band. For example, an offset of 900, a
                                // status bar of 72 and a band of 168 scroll the list by 660px.
                                listView.smoothScrollBy(0, offset - statusBarHeight - topMargin);
                            }
                        }, 200);
                    }
                }
            });
            addView(mShowAllBtn);
        }

        /**
         * Adds up getTop of the view and of each ancestor that is a View, which gives the view's
         * top relative to the root. For example, tops of 0, 12 and 300 give 312. Scroll offsets of
         * the ancestors are not subtracted.
         */
        private int getTopOffset(View view) {
            int offset = view.getTop();
            View parentView = (View) view.getParent();
            while (parentView != null) {
                offset += parentView.getTop();
                if (parentView.getParent() instanceof View) {
                    parentView = (View) parentView.getParent();
                } else {
                    parentView = null;
                }
            }
            return offset;
        }

        private String extractText(String json) {
            try{
                JSONObject jsonObject = new JSONObject(json);
                if(jsonObject.has("text")){
                    return jsonObject.getString("text");
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
            return "";
        }

        public void setImageCount(int count) {
            // A count of 0 hides both the label and its gradient. setModel passes 0 for
            // single-image cards.
            if (count == 0) {
                mNum.setVisibility(GONE);
                divider.setVisibility(GONE);
            } else {
                mNum.setVisibility(VISIBLE);
                divider.setVisibility(VISIBLE);
                mNum.setPadding(mNumPadding, 0, mNumPadding, 0);
                String numStr = "共" + count + "张";
                mNum.setText(numStr);
                requestLayout();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Darkens the image slightly while pressed. UP and CANCEL both clear the tint,
                    // so an interrupted press does not leave it dark.
                    mImageView.setColorFilter(0x08000000);
                    break;
                case MotionEvent.ACTION_UP:
                    mImageView.setColorFilter(0x00000000);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mImageView.setColorFilter(0x00000000);
                    break;
            }

            return super.onTouchEvent(event);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The content view takes exactly the size held in mSingleBitmapWidth and
            // mSingleBitmapHeight, whatever the parent spec asks for. The label is measured at
            // most as wide as the offered width.
            LayoutUtil.setSize(mImageView, mSingleBitmapWidth, mSingleBitmapHeight);
            setMeasuredDimension(mImageView.getMeasuredWidth(), mImageView.getMeasuredHeight());

            int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
            int numModWidth = MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.AT_MOST);
            mNum.measure(numModWidth, 0);
            LayoutUtil.setSize(divider, mNum.getMeasuredWidth(), mNum.getMeasuredHeight());
            // The expand bar is measured at the parent's offered width, not the image width.
            mShowAllBtn.measure(widthMeasureSpec, 0);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            LayoutUtil.setPosition(mImageView, 0, 0);
            // The count label and the gradient share one position: the bottom-left corner, inset
            // by mNumPadding on both sides.
            LayoutUtil.setPosition(mNum, mNumPadding, getMeasuredHeight() - mNumPadding - mNum.getMeasuredHeight());
            LayoutUtil.setPosition(divider, mNumPadding, getMeasuredHeight() - mNumPadding - mNum.getMeasuredHeight());
            LayoutUtil.setPosition(mShowAllBtn, 0, getMeasuredHeight() - mShowAllBtn.getMeasuredHeight());
        }

        public void releaseImage() {
            mImageView.reset();
        }

        @Override
        public boolean onLongClick(View view) {
            return true;
        }
    }

    private RequestBuilder mRequestBuilder;
    protected boolean mIsRequest = false;

    protected ImagesContentView mContentView;
    private BitmapCalculator mBitmapCalculator;

    private CachedImageView mImageView;
    private TextView mNum;

    /**
     * Field initializers run after the superclass constructor, so these take the mMaxContentWidth
     * value set by then.
     */
    private int mMaxBitmapWidth = mMaxContentWidth;
    private int mMinBitmapWidth = LayoutUtil.dp(MIN_BITMAP_WIDTH);
    private int mMaxBitmapHeight = LayoutUtil.dp(MAX_BITMAP_HEIGHT);
    private int mMinBitmapHeight = LayoutUtil.dp(MIN_BITMAP_HEIGHT);
    private int mSingleBitmapWidth = mMaxContentWidth;
    private int mSingleBitmapHeight = LayoutUtil.dp(SINGLE_BITMAP_HEIGHT);
    private int mMinArea = LayoutUtil.dp(100)*LayoutUtil.dp(100);

    private int mNumPadding;

    private int mRoundSize;

    private int mBorder;

    /**
     * The calculator and the content view are created here. The content view creates the shared
     * image, label and expand-bar views.
     */
    public WaImagesCard(Context context) {
        super(context, "image");
        mBitmapCalculator = new BitmapCalculator(context);
        mContentView = new ImagesContentView(context);
        mNumPadding = LayoutUtil.dp(4);
        mLeftPadding = 0;

        mBorder = LayoutUtil.dp(10);
        mRoundSize = LayoutUtil.dp(4);

    }

    @Override
    public ViewGroup getContent() {
        return mContentView;
    }

    @Override
    public void release() {
        super.release();
        mContentView.releaseImage();
    }

    private BitmapCalculator.TransformParam mTransformParam;

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);

        // The display index is set before the same-model check, so it is refreshed even when the
        // rest of the setup is skipped.
        if (isInLab()) {
            mImageView.displayIndex = 1;
        } else {
            mImageView.displayIndex = 2;
        }

        if (mIsSameModel) {
            return;
        }

        // Until the image loads, the declared width and height of the first image set the card
        // size. A fresh calculator is created for every new model.
        mFireworksImgModel = new FireworksImageModel(model.getData());
        int width = mFireworksImgModel.getWidth(0);
        int height = mFireworksImgModel.getHeight(0);
        String url = mFireworksImgModel.getUrl(0);

        mBitmapCalculator = new BitmapCalculator(getContext());

        if (!StringUtils.isEmpty(url)) {
            // Clears what is left from the previous model: mTransformParam is dropped and the
            // expand bar hidden until the new image proves to be long.
            mTransformParam = null;
            mShowAllBtn.setVisibility(GONE);
            BitmapCalculator.TransformParam param = mBitmapCalculator.calculate(width, height);
            resetWidthAndHeight(param.getWidth(), param.getHeight());
            mUrl = url;

            RequestOptions options = new RequestOptions();

            options = options.withOption(ImageOptions.centerCrop);
            options = options.transform(new RoundTransform(getContext()));
            SizeTransform t = new SizeTransform(getContext(), mBitmapCalculator);
            options = options.transform(t);
            if (mModel.getExtraData() == null) {
                options = options.placeholder(R.drawable.placeholder_img_sm);
            }
            if (!isInLab()) {
                options = options.placeholder(R.drawable.placeholder_img);
            }

            mRequestBuilder = ImageLoader.with(getContext())
                    .load(url)
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onException(@Nullable GlideException e,
                                                   Object model,
                                                   Target<Drawable> target,
                                                   boolean isFirstResource) {
                            // Falls back from a reduced image to the full one. This happens only
                            // when the failed request's model string ends with "_small" and the
                            // first image is still pending. Clearing pending first means the
                            // fallback runs at most once for that model.
                            try {
                                // 小图加载失败时，改为加载原图
                                if (e != null && model != null && model.toString().endsWith("_small") &&
                                        mFireworksImgModel.isPending(0)) {
                                    mFireworksImgModel.setPending(false);
                                    mFireworksImgModel.getParams(0).put("small", false);
                                    loadUrl();
                                }
                            } catch (IllegalStateException ex) {
                            }

                            // Returning false leaves failure handling to the loader and its
                            // target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model,
                                                       Target<Drawable> target,
                                                       com.bumptech.glide.load.DataSource dataSource,
                                                       boolean isFirstResource) {
                            int actualHeight = resource.getIntrinsicHeight(); // drawable的实际高度
                            int actualWidth = resource.getIntrinsicWidth();
                            // 根据图片实际大小的不同，重新设定放大比例
                            if (actualWidth < 280 && actualHeight < 280 && !mModel.getStateModel().isBegin()) {
                                mBitmapCalculator = new BitmapCalculator(getContext());
                            }

                            mTransformParam = mBitmapCalculator.calculate(actualWidth, actualHeight);

                            // 如果是gif，显示长图
                            if (mTransformParam.isLongImage &&resource instanceof GifDrawable) {
                                mTransformParam.height = mTransformParam.fullHeight;
                                mTransformParam.isLongImage = false;
                            }
                            if (mTransformParam.isLongImage && !isInLab()) {
                                mShowAllBtn.setVisibility(VISIBLE);
                            }
                            resetWidthAndHeight(mTransformParam.getWidth(), mTransformParam.getHeight());
                            return false;
                        }
                    });

            // Clicks and model updates also call loadUrl, which reuses the request built here.
            loadUrl();
        } else {
            // With no URL, the image is cleared and the request dropped, so later loadUrl calls
            // bind nothing. The card is still sized from the declared dimensions.
            mTransformParam = null;
            mShowAllBtn.setVisibility(GONE);
            mRequestBuilder = null;
            mUrl = "";
            mContentView.releaseImage();
            BitmapCalculator.TransformParam param = mBitmapCalculator.calculate(width, height);
            resetWidthAndHeight(param.getWidth(), param.getHeight());
        }

        int count = mFireworksImgModel.getCount();
        if (count > 1) {
            mContentView.setImageCount(count);
        } else {
            mContentView.setImageCount(0);
        }
    }

    /**
     * Resets the image view and picks the smaller placeholder in the lab. It then binds the first
     * image's parameters with the prepared request, if there is one. IllegalStateException is
     * swallowed both from here and from the listener that calls this.
     */
    private void loadUrl() {
        try {
            mImageView.reset();
            if (isInLab()) {
                mImageView.setPlaceHolder(R.drawable.placeholder_img_sm);
            } else {
                mImageView.setPlaceHolder(R.drawable.placeholder_img);
            }
            if (mRequestBuilder != null) mImageView.bindParams(mFireworksImgModel.getParams(0), mRequestBuilder);
        } catch (IllegalStateException ignored) {
        }
    }

    private void resetWidthAndHeight(int width, int height) {
        // Returns early only when the new height equals both the stored and the measured height,
        // and the new width equals both the stored and the measured width. Any difference stores
        // the new size and forces a relayout.
        if (!(height != mSingleBitmapHeight || height != getMeasuredHeight()
                || width != mSingleBitmapWidth || width != getMeasuredWidth())) {
            return;
        }

        mSingleBitmapHeight = height;
        mSingleBitmapWidth = width;

        // A zero side falls back to the maximum box: mMaxContentWidth wide and 160dp high. For
        // example, a calculated 0x300 becomes that full box, not 0 wide.
        if (mSingleBitmapHeight == 0 || mSingleBitmapWidth == 0) {
            mSingleBitmapWidth = mMaxBitmapWidth;
            mSingleBitmapHeight = mMaxBitmapHeight;
        }

        // The layout request is posted, not made at once, because this can run inside the image
        // loader's callback or during a click.
        post(new Runnable() {
            @Override
            public void run() {
                mContentView.requestLayout();
            }
        });
    }

    private void saveWidthAndHeight(int width, int height) {
        String newUrl = mFireworksImgModel.getSizedUrl(width, height);

        if (newUrl == null) return;

        mModel.setData(newUrl);
        mModel.saveState();
    }

    private void resetImageLayout(int width, int height) {
        if (mSingleBitmapWidth == width && mSingleBitmapHeight == height) {
            return;
        }

        mSingleBitmapWidth = width;
        mSingleBitmapHeight = height;

        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    private FireworksImageModel mFireworksImgModel;
}
