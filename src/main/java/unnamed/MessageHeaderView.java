/*
 * A white message-list header built on a MoreHeaderView that fills its whole area, with a
 * right-side "more" icon and a left-side search icon layered on top. Both icons stay GONE until
 * setMoreIcon supplies an image, and that call reveals both together. The more icon runs the task
 * given to setMoreRunnable, while the search icon pushes a new SearchPage through AppController.
 * onMeasure and onLayout size and place the children by hand below the status bar, with a thin
 * divider at the bottom.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.chat.search.SearchPage;

public class MessageHeaderView extends FrameLayout {

    private ImageView moreIcon;
    private ImageView searchIcon;
    /**
     * May stay null; the click handler checks it before running.
     */
    private DelayedTask moreListener;
    private int iconSize;

    public MessageHeaderView(@NonNull Context context) {
        super(context);
        this.setBackgroundColor(Color.WHITE);
        this.iconSize = ViewUtils.dp(24);
        this.statusBarHeight = ViewUtils.statusBarHeight();
        this.padding = ViewUtils.dp(12);
        this.horizontalPadding = ViewUtils.dp(16);

        // The inner MoreHeaderView never gets its own icon set, so its more icon stays hidden.
        // Only this view's icons are shown above it, because they are added after it and so drawn
        // on top.
        this.titleView = new MoreHeaderView(context, "消息");
        this.addView(this.titleView);

        this.moreIcon = new ImageView(context);
        this.moreIcon.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (moreListener != null) {
                    moreListener.run();
                }
            }
        });
        this.moreIcon.setVisibility(GONE);
        this.addView(this.moreIcon);

        this.searchIcon = new ImageView(getContext());
        this.searchIcon.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Each tap builds and pushes a fresh SearchPage; repeated taps push separate
                // pages.
                SearchPage page = new SearchPage(context, false);
                AppController.getInstance().pushPage(page);
            }
        });
        this.searchIcon.setImageResource(R.drawable.icon_search);
        this.searchIcon.setVisibility(GONE);
        this.addView(this.searchIcon);

        this.divider = new View(context);
        this.divider.setBackgroundColor(0xFFE5E5E5);
        this.addView(this.divider);
    }

    public void setMoreRunnable(DelayedTask moreListener) {
        this.moreListener = moreListener;
    }

    private MoreHeaderView titleView;
    private int statusBarHeight;
    private int padding;
    private int horizontalPadding;
    private View divider;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The title header is exactly as wide as this view. Its height spec is 0, and
        // MoreHeaderView sets its own height from the same status bar + 2 × 12 dp + 24 dp formula,
        // so it covers this view completely.
        this.titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
        ViewUtils.measure(this.moreIcon, this.iconSize, this.iconSize);
        ViewUtils.measure(this.searchIcon, this.iconSize, this.iconSize);
        // Total height is the status bar plus a 48 dp band: 12 + 24 + 12.
        int height = this.statusBarHeight + this.padding * 2 + this.iconSize;
        ViewUtils.measure(this.divider, width, ViewUtils.dp(0.5f));
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = this.statusBarHeight;
        this.moreIcon.getMeasuredHeight();
        // The title header is placed at the top-left corner with its own status-bar offset inside
        // it.
        ViewUtils.layout(this.titleView, 0, 0);

        // Right-aligns the more icon with a 16 dp margin: width − 16 dp − 24 dp.
        int x = this.getMeasuredWidth() - this.horizontalPadding - this.iconSize;
        ViewUtils.layout(this.moreIcon, x, y + this.padding);
        // The search icon mirrors that margin on the left and sits a scaledSize(2) lower than the
        // more icon.
        ViewUtils.layout(this.searchIcon, this.horizontalPadding, y + this.padding + ViewUtils.scaledSize(2));
        // The divider's bottom edge lines up with this view's bottom edge.
        ViewUtils.layout(this.divider, 0, this.getMeasuredHeight() - this.divider.getMeasuredHeight());
    }

    /**
     * Shows both icons at once; the search icon is only revealed through this call.
     */
    public void setMoreIcon(int iconRes) {
        this.moreIcon.setImageResource(iconRes);
        this.moreIcon.setVisibility(VISIBLE);
        this.searchIcon.setVisibility(VISIBLE);
    }
}
