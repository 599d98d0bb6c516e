package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

/**
 * The frame a dialog or overlay is shown in: it fills the overlay layer, dims what lies below,
 * keeps touches from reaching the pages, and centres its content view. A tap on the dimmed area
 * cancels the dialog, unless the content is a {@link DialogBuilder} that is not cancelable.
 * <p>
 * {@link Listener} is what callers of the dialog layer hear of a dialog or page; {@link Callback}
 * is what they hear of a link or overlay they opened.
 */
public class DialogCallback extends FrameLayout {

    /** How the frame is closed: a DIALOG frame is closed by back (dismissDialog). */
    public enum Mode {
        DIALOG
    }

    /** What a caller hears of a dialog or page; each method does nothing unless overridden. */
    public static class Listener {
        public void onShow() {
        }

        public void onHide() {
        }

        public void onClose() {
        }

        public void onConfirm() {
        }

        public void onCancel() {
        }

        public void onDismiss() {
        }
    }

    /** What a caller hears of the outcome of a link or overlay it opened. */
    public interface Callback {
        void onSuccess();

        void onFail();

        void onCancel();
    }

    private static final int DIM_COLOR = 0x80000000;

    private View contentView;
    private Callback callback;

    public DialogCallback(Context context) {
        super(context);
        setBackgroundColor(DIM_COLOR);
        setClickable(true);
    }

    public void setContentView(View view) {
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        if (view != null) {
            LayoutUtil.removeFromParent(view);
            addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Mode getMode() {
        return Mode.DIALOG;
    }

    /** Fades the frame in. */
    public void show() {
        setVisibility(VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(150);
        startAnimation(fadeIn);
    }

    /** Closes the frame: it leaves the overlay layer, content included. */
    public void dismiss() {
        LayoutUtil.removeFromParent(this);
    }

    /** Closes the frame as the user's cancel, and tells the callback. */
    private void cancel() {
        dismiss();
        if (callback != null) {
            callback.onCancel();
        }
    }

    private boolean isCancelable() {
        return !(contentView instanceof DialogBuilder) || ((DialogBuilder) contentView).isCancelable();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && contentView != null && isCancelable()) {
            float x = event.getX();
            float y = event.getY();
            boolean inside = x >= contentView.getLeft() && x < contentView.getRight()
                    && y >= contentView.getTop() && y < contentView.getBottom();
            if (!inside) {
                cancel();
            }
        }
        // The dimmed area takes every touch, so nothing reaches the pages below.
        return true;
    }
}
