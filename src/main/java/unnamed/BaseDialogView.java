package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The base of bottom-sheet dialogs: a title, and below the content a cancel (left) button and an
 * OK (right) button, each a white rounded card. A subclass measures its content and the buttons
 * (buttonWidth x buttonHeight); this class places the buttons 10dp above the bottom, side by side
 * when both show. A subclass that does not measure itself gets the screen width, or fixedWidth
 * when useFixedWidth is set.
 */
public class BaseDialogView extends ViewGroup {

    protected TextView leftButton;
    protected TextView rightButton;
    protected boolean hasLeftButton = true;
    protected boolean hasRightButton = true;
    protected int buttonWidth;
    protected int buttonHeight;
    /** Space above the title text inside the title bar. */
    protected int titleTopOffset = LayoutUtil.dp(4);
    protected boolean useFixedWidth;
    protected int fixedWidth;

    private String title = "";

    public BaseDialogView(Context context) {
        super(context);
        setWillNotDraw(false);

        leftButton = createButton(context, "取消", 0xFF424242);
        addView(leftButton);

        rightButton = createButton(context, "确定", 0xFFFF7A00);
        addView(rightButton);
    }

    /** A dialog button, as DialogBuilder makes it, on a white rounded background. */
    private static TextView createButton(Context context, String text, int color) {
        TextView button = DialogBuilder.createButton(context, text, color);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setCornerRadius(LayoutUtil.dp(8));
        button.setBackgroundDrawable(background);
        return button;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        invalidate();
        requestLayout();
    }

    public String getTitle() {
        return title;
    }

    public void setHasOkButton(boolean hasOkButton) {
        hasRightButton = hasOkButton;
        refresh();
    }

    /** The cancel button; its owner may put its own listener on it. */
    public TextView getCancelButton() {
        return leftButton;
    }

    /** Shows the buttons that are enabled and lays the dialog out again. */
    public void refresh() {
        leftButton.setVisibility(hasLeftButton ? VISIBLE : GONE);
        rightButton.setVisibility(hasRightButton ? VISIBLE : GONE);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = useFixedWidth ? fixedWidth : LayoutUtil.getScreenWidth();
        buttonHeight = hasLeftButton || hasRightButton ? LayoutUtil.dp(52) : 0;
        buttonWidth = hasLeftButton && hasRightButton ? width / 2 : width;
        LayoutUtil.measureExactly(leftButton, hasLeftButton ? buttonWidth : 0, buttonHeight);
        LayoutUtil.measureExactly(rightButton, hasRightButton ? buttonWidth : 0, buttonHeight);
        setMeasuredDimension(width, buttonHeight + LayoutUtil.dp(10));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getMeasuredHeight() - LayoutUtil.dp(10) - Math.max(leftButton.getMeasuredHeight(), rightButton.getMeasuredHeight());
        int total = (hasLeftButton ? leftButton.getMeasuredWidth() : 0) + (hasRightButton ? rightButton.getMeasuredWidth() : 0);
        int x = (getMeasuredWidth() - total) / 2;
        if (hasLeftButton) {
            LayoutUtil.layout(leftButton, x, y);
            x += leftButton.getMeasuredWidth();
        }
        if (hasRightButton) {
            LayoutUtil.layout(rightButton, x, y);
        }
    }
}
