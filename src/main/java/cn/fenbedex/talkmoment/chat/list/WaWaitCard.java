/*
 * Chat card that shows a round loading indicator and toggles the chat room's loading state when
 * tapped. The inner LoadingView draws a circle with two bars bobbing in opposite directions while
 * unselected, or a play triangle while selected. Each unselected draw posts another invalidate
 * while the looping FloatAnimator runs, so the bars keep moving until the view is selected. The
 * card also observes CardSelectionState to show its selection mask, and it keeps its checkbox
 * hidden.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ui.FloatAnimator;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;

import java.util.Observable;
import java.util.Observer;

import unnamed.LayoutUtil;

public class WaWaitCard extends WaChatBasicCard implements Observer {

    private static final int CARD_WIDTH = 64;
    private static final int CARD_HEIGHT = 36;

    private LoadingView mContent;

    public WaWaitCard(Context context) {
        super(context, "wait");

        mContent = new LoadingView(context);
        addView(mContent);
        setBackgroundColor(0x33FF0000);

        // Checked once at construction. INVISIBLE, unlike GONE, still keeps the view measured and
        // laid out in the centre.
        if( ChatRoomController.getInstance().canSwitch() )
            mContent.setVisibility(VISIBLE);
        else mContent.setVisibility(INVISIBLE);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Whatever the mode, the checkbox stays hidden; only the mask follows inSelectMode.
        if( observable instanceof CardSelectionState ) {
            if( ((CardSelectionState) observable).inSelectMode ) {
                mCheckBoxMask.setVisibility(VISIBLE);
            } else {
                mCheckBoxMask.setVisibility(GONE);
            }
            mCheckBox.setVisibility(GONE);
        }
    }

    @Override
    protected void onModelChanged(CardModel model) {

    }

    /** None: the loading view is the card's own child, which it measures and lays out itself. */
    @Override
    public FrameLayout getContent() {
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Fixed height of 68 dp whatever the spec offers; width takes the full offered size.
        int height = ViewLayoutUtils.dipToPx(getContext(), 64 + 4);
        // LoadingView ignores both specs and always takes 40 by 40 dp, so zero specs are enough
        // here.
        mContent.measure(0, 0);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centres the 40 dp loading view in the card.
        LayoutUtil.layout(mContent, (getMeasuredWidth() - mContent.getMeasuredWidth()) / 2, (getMeasuredHeight() - mContent.getMeasuredHeight()) / 2);
    }

    @Override
    protected Drawable getContentRoundDrawable() {
        return null;
    }

    class LoadingView extends FrameLayout {
        public LoadingView(Context context) {
            super(context);

            // A FrameLayout without a background skips onDraw unless this flag is cleared.
            this.setWillNotDraw(false);

            mHeight = LayoutUtil.dp(40);
            mWidth = LayoutUtil.dp(40);
            mRadius = LayoutUtil.dp(20);
            mStrokeWidth = LayoutUtil.dp(1);
            mPadding = LayoutUtil.dp(2);
            // One third of the 40 dp height, about 13 dp, is the play triangle's side.
            mTriangleSize = mHeight / 3;
            mOffset = LayoutUtil.dp(6);
            mAmplitude = LayoutUtil.dp(1);

            mCirclePaint = new Paint();
            mCirclePaint.setAntiAlias(true);
            mCirclePaint.setColor(0xFFB7BFC9);
            mCirclePaint.setStyle(Paint.Style.STROKE);
            mCirclePaint.setStrokeWidth(mStrokeWidth);

            mBarPaint = new Paint();
            mBarPaint.setAntiAlias(true);
            mBarPaint.setStrokeCap(Paint.Cap.ROUND);
            mBarPaint.setStrokeWidth(ViewLayoutUtils.dipToPx(getContext(), 3));
            mBarPaint.setColor(0xFFB7BFC9);
            mBarPaint.setStyle(Paint.Style.STROKE);

            mTrianglePaint = new Paint();
            mTrianglePaint.setAntiAlias(true);
            mTrianglePaint.setColor(0xFFB7BFC9);
            mTrianglePaint.setStyle(Paint.Style.FILL);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list bridge hears of the click before the selection flips. Selecting
                    // pushes a loading state on the shared ChatRoomController; deselecting pops it
                    // and refreshes, so pushes and pops stay paired while only this listener
                    // toggles mSelected.
                    mListBridge.onCardClicked(WaWaitCard.this);

                    mSelected = !mSelected;
                    if (mSelected) ChatRoomController.getInstance().pushLoading();
                    else {
                        ChatRoomController.getInstance().popLoading();
                        ChatRoomController.getInstance().refresh();
                    }

                    // Redraws to switch between bars and triangle; deselecting also restarts the
                    // invalidate loop through onDraw.
                    postInvalidate();
                }
            });

            // 动画结束后重新开始，循环播放
            mAnimator = new FloatAnimator();
            mAnimator.setListener(new FloatAnimator.Listener() {
                @Override
                public void onFinish() {
                    // Restarting from onFinish keeps isRunning true almost all the time, which
                    // tickAnimation relies on to keep redrawing.
                    mAnimator.start(0.0f, 1.0f, mDuration);
                }
            });
            mAnimator.start(0.0f, 1.0f, mDuration);
        }

        private FloatAnimator mAnimator;
        private final int mTickCount = 30;
        private boolean mSelected = false;
        private int mDuration = 2000;
        private CycleInterpolator mInterpolator = new CycleInterpolator(1.0f);
        /**
         * Sine step over mTickCount ticks, starting at the trough: i = 0 gives -mAmplitude, i = 15
         * gives 0 and i = 30 gives +mAmplitude, rounded to whole pixels.
         */
        private int sineOffset(int i) {
            double val = mAmplitude * Math.sin(i * (Math.PI / mTickCount) - Math.PI / 2.0);
            return (int) Math.round(val);
        }

        @Override
        protected void onMeasure(int i, int i1) {
            setMeasuredDimension(mWidth, mHeight);
        }

        private Paint mCirclePaint;
        private Paint mTrianglePaint;
        private Paint mBarPaint;
        private int mAngle;
        private int mHeight;
        private int mWidth;
        private int mRadius;
        private int mStrokeWidth;
        private int mPadding;
        private int mOffset;
        private int mAmplitude;
        private int mTriangleSize;

        // 未选中时绘制两条上下交替浮动的竖线，选中时绘制播放三角形
        @Override
        protected void onDraw(Canvas canvas) {
            // The radius is reduced by half the stroke so the 1 dp ring fits inside the 40 dp
            // bounds.
            canvas.drawCircle(this.getMeasuredWidth() / 2, this.getMeasuredHeight() / 2, mRadius - mStrokeWidth / 2, mCirclePaint);

            // Triangle origin: with a 40 dp width, (40 - 4 - 6) / 2 = 15 dp from the left; top is
            // a third of the height.
            int left = (this.getMeasuredWidth() - (this.mPadding * 2) - this.mOffset) / 2;
            int top = this.getMeasuredHeight() / 3;

            int mod = sineOffset(this.mAngle);
            int hmod = this.mAmplitude / 2;
            mod = sineOffset(this.mAngle);

            if (!mSelected) {
                float offset = ViewLayoutUtils.dipToPx(getContext(), 1);
                float indicatorSize = ViewLayoutUtils.dipToPx(getContext(), 16);
                float centerX = getMeasuredWidth() / 2;
                float baseY = (getMeasuredHeight() - indicatorSize) / 2;
                float baseOffset = ViewLayoutUtils.dipToPx(getContext(), 4);
                float fraction = mAnimator.getValue();
                // Each 2000 ms pass is split in two. The first half is stretched to a full 0..1
                // cycle for the bars; in the second half offset becomes 0, so both bars rest at
                // baseY as a pause.
                if (fraction < 0.5) {
                    fraction *= 2;
                } else {
                    offset = 0;
                }

                // CycleInterpolator with one cycle returns sin(2π·x), and shifting by half a cycle
                // negates it, so the bars move in opposite directions. Example: animator value
                // 0.125 doubles to 0.25, giving +1 and -1, so the left bar sits 1 dp below baseY
                // and the right bar 1 dp above.
                float fraction1 = mInterpolator.getInterpolation(fraction);
                float fraction2 = mInterpolator.getInterpolation(fraction + 0.5f);

                float y1 = fraction1 * offset + baseY;
                float y2 = baseY + offset * fraction2;
                // Bars are 16 dp long, 4 dp either side of centre and vertically centred.
                canvas.drawLine(centerX - baseOffset, y1, centerX - baseOffset, y1 + indicatorSize, mBarPaint);
                canvas.drawLine(centerX + baseOffset, y2, centerX + baseOffset, y2 + indicatorSize, mBarPaint);
                tickAnimation();
            } else {
                Path path = new Path();
                path.moveTo(left, top);
                path.lineTo(left, top + this.mTriangleSize);
                // The third vertex is the side times √3/2 to the right and halfway down, which
                // makes an equilateral triangle pointing right.
                path.lineTo((float) (left + (this.mTriangleSize * Math.sqrt(3)) / 2), (float) (top + this.mTriangleSize / 2));
                path.close();
                canvas.drawPath(path, this.mTrianglePaint);
            }
        }

        private void tickAnimation() {
            // The selected branch never calls this, so a selected view redraws only when something
            // else invalidates it.
            if (mAnimator.isRunning()) {
                this.postInvalidate();
            }
        }
    }
}
