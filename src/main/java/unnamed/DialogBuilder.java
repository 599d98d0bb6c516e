/*
 * Builds the app's dialog card as a ViewGroup that measures and places its own children instead of
 * using a layout. The setters return this so calls can be chained, and several setters are aliases
 * that write the same field. A content view or a lazily made message view takes a single content
 * slot. Layout stacks contentPaddingTop, the content, a 1 px line and a row of buttons. Both
 * buttons close the dialog through dismiss() before running their callback.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.AppController;

/**
 * The app's dialog box: a white card holding a content view (or a message) above a row with an
 * optional cancel button and the action button. It is shown through the dialog layer
 * (AppController.showDialog, or {@link #show()}). By default the action button closes the dialog
 * and runs the confirm callback, and the cancel button closes it and runs the cancel callback; callers may put their own
 * listener on the action button instead.
 * <p>
 * Subclasses may add their own children and measure and place them themselves.
 */
public class DialogBuilder extends ViewGroup {

    /**
     * Dialog width caps at this many dp; on narrow screens the side margin below is kept on each
     * side instead.
     */
    private static final int MAX_WIDTH_DP = 300;
    private static final int SIDE_MARGIN_DP = 24;
    private static final int BUTTON_HEIGHT_DP = 48;
    /**
     * Shared by the horizontal line above the buttons and the vertical divider between them.
     */
    private static final int LINE_COLOR = 0xFFE5E5E5;

    private View contentView;
    private TextView messageView;
    private final View buttonLine;
    private final View buttonDivider;
    private final TextView cancelButton;
    private final TextView actionButton;

    /**
     * False by default, so only the action button shows; the cancel button and divider stay
     * children but are measured to zero size.
     */
    private boolean showCancel;
    /**
     * Read by DialogCallback through isCancelable to decide whether a tap on the dimmed area
     * closes the frame.
     */
    private boolean cancelable = true;
    /**
     * Extra space above the content; onMeasure adds it to the height and onLayout starts at it, so
     * both must use the same value.
     */
    private int contentPaddingTop;
    private ErrorCallback confirmCallback;
    private ErrorCallback cancelCallback;

    public DialogBuilder(Context context) {
        super(context);

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setCornerRadius(LayoutUtil.dp(8));
        setBackgroundDrawable(background);

        buttonLine = new View(context);
        buttonLine.setBackgroundColor(LINE_COLOR);
        addView(buttonLine);

        buttonDivider = new View(context);
        buttonDivider.setBackgroundColor(LINE_COLOR);
        addView(buttonDivider);

        cancelButton = createButton(context, "取消", 0xFF999999);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, then the callback (if any) runs with a null argument;
                // with no callback the press only closes.
                dismiss();
                if (cancelCallback != null) {
                    cancelCallback.onComplete(null);
                }
            }
        });
        addView(cancelButton);

        actionButton = createButton(context, "确定", 0xFFFF7A00);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (confirmCallback != null) {
                    confirmCallback.onComplete(null);
                }
            }
        });
        addView(actionButton);
    }

    /**
     * Both buttons use centred 16 sp text and differ only in label and colour.
     */
    static TextView createButton(Context context, String text, int color) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(16);
        button.setTextColor(color);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    // ---- content

    public DialogBuilder setContentView(View view) {
        // Only one content view is held: the old one is removed from this group, and a null view
        // leaves the slot empty.
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        if (view != null) {
            // A view that already has a parent cannot be added to another, so it is detached
            // first.
            LayoutUtil.removeFromParent(view);
            addView(view);
        }
        return this;
    }

    /** Shows the message as the dialog's content. */
    public DialogBuilder setMessage(String message) {
        // The message view is made once and reused, so later calls only change its text.
        if (messageView == null) {
            messageView = new TextView(getContext());
            messageView.setTextSize(16);
            messageView.setTextColor(0xFF424242);
            messageView.setGravity(Gravity.CENTER);
            messageView.setLineSpacing(0, 1.2f);
            int padding = LayoutUtil.dp(24);
            messageView.setPadding(padding, padding, padding, padding);
        }
        messageView.setText(message);
        // If the message is already the content, it is not removed and added again.
        if (contentView != messageView) {
            setContentView(messageView);
        }
        return this;
    }

    public DialogBuilder setContenViewPaddingTop(int padding) {
        contentPaddingTop = padding;
        // The measured height depends on this padding, so a new layout pass is requested.
        requestLayout();
        return this;
    }

    // ---- buttons

    public TextView getActionButton() {
        return actionButton;
    }

    public DialogBuilder setActionText(String text) {
        actionButton.setText(text);
        return this;
    }

    /**
     * Alias of setActionText; setConfirmText is another.
     */
    public DialogBuilder setButtonText(String text) { return setActionText(text); }

    public DialogBuilder setConfirmText(String text) { return setActionText(text); }

    public DialogBuilder setCancelText(String text) {
        cancelButton.setText(text);
        return this;
    }

    public DialogBuilder setShowCancel(boolean show) {
        showCancel = show;
        requestLayout();
        return this;
    }

    public DialogBuilder setCancelVisible(boolean visible) { return setShowCancel(visible); }

    /** Runs when the action button is pressed (unless a caller replaced its click listener). */
    public DialogBuilder setOnConfirm(ErrorCallback callback) {
        confirmCallback = callback;
        return this;
    }

    /**
     * These aliases all write confirmCallback, so whichever is called last wins.
     */
    public DialogBuilder setOnConfirmListener(ErrorCallback callback) { return setOnConfirm(callback); }

    public DialogBuilder setConfirmCallback(ErrorCallback callback) { return setOnConfirm(callback); }

    public DialogBuilder setOnActionListener(ErrorCallback callback) { return setOnConfirm(callback); }

    public DialogBuilder setErrorCallback(ErrorCallback callback) { return setOnConfirm(callback); }

    /** Runs when the cancel button is pressed. */
    public DialogBuilder setOnCancelListener(ErrorCallback callback) {
        cancelCallback = callback;
        return this;
    }

    // ---- showing

    /** Whether a tap outside the dialog closes it. */
    public DialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    /** Shows this dialog through the app's dialog layer. */
    public void show() {
        AppController.getInstance().showDialog(this, null);
    }

    /** Closes the dialog: its frame in the dialog layer goes, or else the dialog leaves its parent. */
    public void dismiss() {
        ViewParent parent = getParent();
        // Inside a DialogCallback frame, closing the frame also removes the dim layer and this
        // dialog with it; otherwise only this view is detached.
        if (parent instanceof DialogCallback) {
            ((DialogCallback) parent).dismiss();
        } else {
            LayoutUtil.removeFromParent(this);
        }
    }

    // ---- measuring and placing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = LayoutUtil.dp(MAX_WIDTH_DP);
        // If dp(300) is 600 and dp(24) is 48, an available width of 600 gives min(600, 504) = 504.
        // An unspecified width of 0 falls back to the full 600.
        int width = available > 0 ? Math.min(maxWidth, available - LayoutUtil.dp(SIDE_MARGIN_DP) * 2) : maxWidth;

        int height = contentPaddingTop;
        if (contentView != null && contentView.getVisibility() != GONE) {
            LayoutUtil.measure(contentView, width, 0);
            height += contentView.getMeasuredHeight();
        }

        int buttonHeight = LayoutUtil.dp(BUTTON_HEIGHT_DP);
        LayoutUtil.measureExactly(buttonLine, width, 1);
        if (showCancel) {
            // Odd widths give the extra pixel to the action button: width 505 makes cancel 252 and
            // action 253.
            int half = width / 2;
            LayoutUtil.measureExactly(cancelButton, half, buttonHeight);
            LayoutUtil.measureExactly(buttonDivider, 1, buttonHeight);
            LayoutUtil.measureExactly(actionButton, width - half, buttonHeight);
        } else {
            LayoutUtil.measureExactly(cancelButton, 0, 0);
            LayoutUtil.measureExactly(buttonDivider, 0, 0);
            LayoutUtil.measureExactly(actionButton, width, buttonHeight);
        }
        // Total height is padding plus content plus the 1 px line plus the button row, matching
        // the order onLayout uses.
        height += 1 + buttonHeight;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Mirrors onMeasure step by step. Children are placed at their measured sizes, so any
        // change to one method must be repeated in the other.
        int y = contentPaddingTop;
        if (contentView != null && contentView.getVisibility() != GONE) {
            LayoutUtil.layout(contentView, 0, y);
            y += contentView.getMeasuredHeight();
        }
        LayoutUtil.layout(buttonLine, 0, y);
        y += 1;
        if (showCancel) {
            LayoutUtil.layout(cancelButton, 0, y);
            // The divider and the action button start at the same x, so the 1 px divider lies over
            // the action button's left edge.
            LayoutUtil.layout(buttonDivider, cancelButton.getMeasuredWidth(), y);
            LayoutUtil.layout(actionButton, cancelButton.getMeasuredWidth(), y);
        } else {
            // The hidden cancel button and divider are still placed, at the row's left edge with
            // zero size.
            LayoutUtil.layout(cancelButton, 0, y);
            LayoutUtil.layout(buttonDivider, 0, y);
            LayoutUtil.layout(actionButton, 0, y);
        }
    }
}
