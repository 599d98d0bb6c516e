/*
 * A white bar holding a PICK button and a DISS button, each an inner PickDissButton with a fixed
 * size and a press overlay. Both buttons send clicks to the bar's onClick. It reports true for
 * PICK and false for DISS through the callback set with setCallback.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.R;

import unnamed.LayoutUtil;

/**
 * PICK / DISS 两个按钮组成的横条，点击后通过回调返回是否选择了 PICK
 */
public class PickDissBar extends FrameLayout implements View.OnClickListener{
    /**
     * Places a translucent press overlay under a label, both 56 by 26dp and centered in a box 8dp
     * wider and 16dp taller.
     */
    class PickDissButton extends FrameLayout{
        private TextView label;
        private int pickedWidth = LayoutUtil.dp(56);
        private int pickedHeight = LayoutUtil.dp(26);
        private View pressOverlay;

        public PickDissButton(@NonNull Context context) {
            super(context);

            this.pressOverlay = new View(getContext());
            addView(pressOverlay);
            label = new TextView(context);
            label.setTextSize(14);
            TextPaint textPaint = label.getPaint();
            textPaint.setFakeBoldText(true);
            label.setGravity(Gravity.CENTER);
            addView(label);

        }


        public void setPicked(boolean picked) {
            if(picked) {
                label.setText("PICK");
                label.setTextColor(0xFF24B30E);
                label.setBackgroundResource(R.drawable.pick_button);
            } else {
                label.setText("DISS");
                label.setTextColor(0xFFFF614C);
                label.setBackgroundResource(R.drawable.diss_button);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The 13dp corner radius is half the 26dp height, which rounds the ends fully;
                    // up or cancel removes the overlay.
                    LayoutUtil.setRoundedBackground(pressOverlay, 0x1A000000, LayoutUtil.dpRounded(13));
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    pressOverlay.setBackground(null);
                    break;
            }

            // Always defers to super so the click listener still runs.
            return super.onTouchEvent(event);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            LayoutUtil.measureExactly(label,pickedWidth,pickedHeight);
            LayoutUtil.measureExactly(pressOverlay,pickedWidth,pickedHeight);
            // Ignores the incoming specs, so the button is always about 64 by 42dp.
            setMeasuredDimension(pickedWidth + LayoutUtil.dpRounded(8), pickedHeight + LayoutUtil.dpRounded(16));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            LayoutUtil.layoutCenter(label,this);
            LayoutUtil.layoutCenter(pressOverlay,this);
        }
    }

    private PickDissButton dissButton;
    private PickDissButton pickButton;
    private int spacing;
    private ResultCallback2<Boolean> callback;

    public PickDissBar(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setClickable(true);

        spacing = LayoutUtil.dp(8);

        dissButton = new PickDissButton(context);
        dissButton.setPicked(false);
        dissButton.setOnClickListener(this);
        addView(dissButton);

        pickButton = new PickDissButton(context);
        pickButton.setPicked(true);
        pickButton.setOnClickListener(this);
        addView(pickButton);
    }

    public void setCallback(ResultCallback2<Boolean> callback) {
        this.callback = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        dissButton.measure(0, 0);
        pickButton.measure(0, 0);

        // With 8dp spacing and two 64dp buttons the bar is 24 + 64 + 64 - 16 = 136dp wide, and as
        // tall as one button.
        setMeasuredDimension(spacing * 3 + dissButton.getMeasuredWidth() + pickButton.getMeasuredWidth() - LayoutUtil.dpRounded(16), dissButton.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Pick goes first at x = 8 - 8 = 0, then diss at 0 + 8 + 64 - 8 = 64, so the buttons sit
        // side by side with 8dp left free on the right.
        int left2 = spacing - LayoutUtil.dpRounded(8);

        LayoutUtil.layoutAt(pickButton, left2, 0);
        left2 += spacing + pickButton.getMeasuredWidth() - LayoutUtil.dpRounded(8);
        LayoutUtil.layoutAt(dissButton, left2, pickButton.getTop());
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons register this listener, so any view other than dissButton is the
        // pick button. Without a callback the click is dropped.
        boolean isPick = v != dissButton;

        if(callback != null) {
            callback.onResult(isPick);
        }
    }
}
