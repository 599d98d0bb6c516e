/*
 * Chat card that shows full-width web content below a top padding; the content container takes its
 * height from mWebViewHeight, not from the measure spec. Touch handling decides each gesture's
 * direction on its first move. Horizontal drags keep the parent list from intercepting, and
 * vertical ones let the list scroll. The inner container and the card share mFrameLayout and
 * mWebViewHeight.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.corelib.core.ui.WebContainerLayout;
import cn.fenbedex.talkmoment.framework.webview.WebViewHost.WebViewReadyListener;

import unnamed.WebContent;

public class WaFullWebViewCard extends WaChatBasicCard implements WebViewReadyListener
{
    private int mWebViewHeight = 0;
    private FrameLayout mFrameLayout;


    private float mDownX = 0;
    private float mDownY = 0;
    /**
     * Holds the direction decision for the current gesture, made once on its first move.
     */
    private boolean mHandleTouch = true;
    private boolean mIsMoveStart = false;

    public WaFullWebViewCard(Context context)
    {
        super(context, "full_webview");

        mContent = new FullWebViewContainer(context);
        // Keeps focus from reaching the web content inside the card.
        this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    public ViewGroup getContent()
    {
        return mContent;
    }

    public void setContent(WebContent content)
    {
        if (mContent != content) {
            this.removeView(mContent);
            mContent = content;
        }
    }

    @Override
    public void setModel(CardModel model)
    {
        super.setModel(model);
        // mIsSameModel is set by the base setModel, so a re-layout of the content is requested
        // only when a different model is bound.
        if(mIsSameModel) {
            return;
        }

        mContent.requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsMoveStart = false;
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:

                // Example: down at (100, 100), first move to (130, 110). dX 30 exceeds dY 10, so
                // the parent is told not to intercept. With equal distances the gesture counts as
                // vertical.
                if (!mIsMoveStart) {
                    float dX = Math.abs(mDownX - ev.getX());
                    float dY = Math.abs(mDownY - ev.getY());
                    if (dX > dY) {
                        mHandleTouch = true;
                    }
                    else {
                        mHandleTouch = false;
                    }
                }
                mIsMoveStart = true;
                // Sent on every move, keeping the parent's interception in line with the direction
                // chosen at the first move.
                getParent().requestDisallowInterceptTouchEvent(mHandleTouch);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Hands interception back to the parent at the end of each gesture.
                getParent().requestDisallowInterceptTouchEvent(false);

                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int desireWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Card height is the top padding plus the content height, and the content is laid out at
        // that same offset.
        int height = mPaddingY;

        if (mContent != null) {
            mContent.measure(widthMeasureSpec, heightMeasureSpec);
            height += mContent.getMeasuredHeight();
            setMeasuredDimension(desireWidth, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int y = mPaddingY;

        if (mContent != null) {
            ViewLayoutUtils.layoutAt(mContent, 0, y);
        }
    }

    @Override
    public void onReady()
    {

    }


    class FullWebViewContainer extends WebContainerLayout
    {

        public FullWebViewContainer(Context context)
        {
            super(context);
            // Assigns the outer card's mFrameLayout, so it exists once the card's constructor has
            // created its content.
            mFrameLayout = new FrameLayout(getContext());
            mFrameLayout.setBackgroundColor(0);
            addView(mFrameLayout);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Ignores the incoming height spec. The container and its frame take the width from
            // the spec and the height from mWebViewHeight, which starts at zero.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mWebViewHeight);
            ViewLayoutUtils.measureExactly(mFrameLayout, MeasureSpec.getSize(widthMeasureSpec), mWebViewHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            ViewLayoutUtils.layoutAt(mFrameLayout, 0, 0);

        }
    }
}
