/*
 * Shows a pale-yellow notice strip of up to two lines that slides down from above. It slides back
 * up and becomes GONE ten seconds after the latest message, or when it is tapped. Two flags, shown
 * and hiding, record whether the banner is up and whether a slide-out is running. showText and
 * hide both read and change these flags, so repeated calls don't stack animations. The view only
 * turns GONE, clears its text and resets both flags when the slide-out's end listener runs.
 */
package cn.fenbedex.talkmoment.lab.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;

/**
 * 聊天界面的提醒
 */

public class NoticeBanner extends ViewGroup {
    private TextView messageText;
    private View divider;

    /**
     * True from the start of a slide-in until a slide-out finishes.
     */
    private boolean shown = false;
    /**
     * True only while a slide-out runs; that animation's end listener clears it.
     */
    private boolean hiding = false;

    /**
     * A single shared instance, so removeCallbacks in showText can cancel the timer posted by an
     * earlier call.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public NoticeBanner(Context context) {
        super(context);

        setBackgroundColor(0xFFFBF8C7);

        divider = new View(getContext());
        divider.setBackgroundColor(0xFFE5E5E5);
        addView(divider);

        messageText = new TextView(getContext());
        messageText.setTextSize(14);
        messageText.setTextColor(0xFF383838);
        messageText.setGravity(Gravity.CENTER);
        // Long text is cut in the middle so both ends stay visible within the two-line limit.
        messageText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        messageText.setPadding(
                ViewLayoutUtils.dipToPx(getContext(), 24),
                0,
                ViewLayoutUtils.dipToPx(getContext(), 24),
                0
        );

        messageText.setMaxLines(2);
        addView(messageText);

        // A tap anywhere on the banner hides it early.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void showText(String text) {
        // text must not be null; an empty string is ignored and leaves the banner as it is.
        if (text.equals("")) return;

        messageText.setText(text);
        setVisibility(View.VISIBLE);
        setClickable(true);

        // Every call restarts the 10-second timer, so the banner stays up ten seconds after the
        // most recent message.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 10000);

        // While shown, only the text changes and the slide-in does not replay. A call made during
        // a slide-out drops that slide-out and replays the slide-in.
        if (hiding) {
            Animation running = getAnimation();
            // Detaching the listener keeps the dropped slide-out's end handler from running and
            // setting the view GONE after the new slide-in starts.
            if (running != null) running.setAnimationListener(null);
            hiding = false;
            shown = false;
        }
        if (shown) {
            return;
        }

        shown = true;
        // Moves from one measured height above the resting place down to it; if the banner has
        // never been measured, the height is 0 and it appears without visible movement.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                -getMeasuredHeight(),
                Animation.ABSOLUTE,
                0
        );
        translateAnimation.setDuration(300);
        // Holds the final position once the animation ends.
        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        startAnimation(translateAnimation);
    }

    public void hide() {
        // Repeated calls are ignored until the running slide-out ends, and calls while hidden are ignored.
        if (hiding || !shown) return;
        hiding = true;

        // Mirrors the slide-in: it moves up by the measured height and ends out of view.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                -getMeasuredHeight()
        );

        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hiding = false;
                shown = false;
                // Clears the text and turns off clicks, so a hidden banner holds no old message
                // and takes no taps.
                messageText.setText("");
                setVisibility(View.GONE);
                setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        startAnimation(translateAnimation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is fixed at 48dp whatever the parent's spec says; the text fills the whole banner
        // and the 1dp divider sits on its bottom edge.
        int height = ViewLayoutUtils.dipToPx(getContext(), 48);

        ViewLayoutUtils.measureExactly(messageText, width, height);

        ViewLayoutUtils.measureExactly(divider, width, ViewLayoutUtils.dipToPx(getContext(), 1));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewLayoutUtils.layoutView(messageText, 0, 0);

        ViewLayoutUtils.layoutView(divider, 0, getMeasuredHeight() - ViewLayoutUtils.dipToPx(getContext(), 1));
    }


}
