package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;

/**
 * The bar over the top of a group's page, drawn under the status bar: a left (back) button, the
 * group's title, and on the right the more (edit), member (join/detail), share and search
 * buttons, with a badge on the member button. Over the group's header it is transparent with
 * the title hidden; as the header scrolls away it fades into the group's background colour and
 * shows the title.
 * <p>
 * The group page names its buttons backButton, editButton and joinButton; the home screen names
 * the same buttons leftButton, moreButton and memberButton.
 */
public class FansGroupActionBar extends ViewGroup {

    private static final int BAR_HEIGHT_DP = 48;

    public final IconButton leftButton;
    public final IconButton backButton;
    public final TextView titleView;
    public final IconButton moreButton;
    public final IconButton editButton;
    public final IconButton memberButton;
    public final IconButton joinButton;
    public final IconButton shareButton;
    public final IconButton searchButton;
    public final TextView badgeView;

    private final View background;
    private int bgColor = Color.WHITE;
    private float scrollOffset;

    public FansGroupActionBar(Context context) {
        super(context);

        background = new View(context);
        addView(background);

        leftButton = createButton(context, R.drawable.ic_back);
        backButton = leftButton;

        titleView = new TextView(context);
        titleView.setTextSize(17);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        addView(titleView);

        moreButton = createButton(context, R.drawable.icon_settings);
        editButton = moreButton;
        memberButton = createButton(context, R.drawable.ic_mine_groupon);
        joinButton = memberButton;
        shareButton = createButton(context, R.drawable.ic_share);
        searchButton = createButton(context, R.drawable.icon_search);

        badgeView = new TextView(context);
        badgeView.setTextSize(10);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setMinWidth(LayoutUtil.dp(8));
        badgeView.setMinHeight(LayoutUtil.dp(8));
        GradientDrawable dot = new GradientDrawable();
        dot.setColor(0xFFFF3B30);
        dot.setCornerRadius(LayoutUtil.dp(8));
        badgeView.setBackgroundDrawable(dot);
        badgeView.setVisibility(GONE);
        addView(badgeView);

        setScrollOffset(0);
    }

    private IconButton createButton(Context context, int iconRes) {
        IconButton button = new IconButton(context);
        button.setImageResource(iconRes);
        button.setIconSize(24);
        addView(button);
        return button;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** The colour the bar takes once the header has scrolled away; null keeps the current one. */
    public void setBgColor(Integer color) {
        if (color != null) {
            bgColor = color;
        }
        setScrollOffset(scrollOffset);
    }

    /**
     * How far the header has scrolled under the bar, in bar heights: 0 or less leaves the bar
     * transparent, 1 or more makes it solid with the title shown.
     */
    public void setScrollOffset(float offset) {
        scrollOffset = offset;
        float alpha = Math.max(0f, Math.min(1f, offset));
        background.setBackgroundColor(bgColor);
        background.setAlpha(alpha);
        titleView.setAlpha(alpha);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int barHeight = LayoutUtil.dp(BAR_HEIGHT_DP);
        // The bar keeps its own height, whatever height it is offered.
        int height = LayoutUtil.getTopInset() + barHeight;

        LayoutUtil.measureExactly(background, width, height);
        int rightWidth = 0;
        for (View button : new View[]{moreButton, memberButton, shareButton, searchButton}) {
            LayoutUtil.measureExactly(button, barHeight, barHeight);
            if (button.getVisibility() != GONE) {
                rightWidth += barHeight;
            }
        }
        LayoutUtil.measureExactly(leftButton, barHeight, barHeight);
        LayoutUtil.measureExactly(titleView, Math.max(0, width - barHeight - rightWidth), barHeight);
        badgeView.measure(0, 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = LayoutUtil.getTopInset();
        LayoutUtil.layout(background, 0, 0);
        LayoutUtil.layout(leftButton, 0, top);
        LayoutUtil.layout(titleView, leftButton.getMeasuredWidth(), top);

        int x = getMeasuredWidth();
        for (View button : new View[]{searchButton, shareButton, memberButton, moreButton}) {
            if (button.getVisibility() != GONE) {
                x -= button.getMeasuredWidth();
            }
            LayoutUtil.layout(button, x, top);
        }
        LayoutUtil.layout(badgeView, memberButton.getRight() - badgeView.getMeasuredWidth() - LayoutUtil.dp(8),
                top + LayoutUtil.dp(8));
    }
}
