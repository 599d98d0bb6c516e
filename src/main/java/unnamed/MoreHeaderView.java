/*
 * A white title bar placed below the status bar: a centred title, an optional right-side icon and
 * a thin bottom divider. The icon is GONE until setMoreIcon gives it an image, and a tap runs the
 * DelayedTask from setMoreRunnable if one is set. onMeasure fixes the height to the status bar
 * plus a 48 dp band, and onLayout centres the title in that band.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;

public class MoreHeaderView extends FrameLayout {

    private ImageView moreIcon;
    /**
     * May stay null; the click handler checks it before running.
     */
    private DelayedTask moreListener;
    private int iconSize;

    public MoreHeaderView(@NonNull Context context, String title) {
        super(context);
        this.setBackgroundColor(Color.WHITE);
        this.iconSize = ViewUtils.dp(24);
        this.statusBarHeight = ViewUtils.statusBarHeight();
        this.smallPadding = ViewUtils.dp(12);
        this.padding = ViewUtils.dp(16);

        this.titleView = new TextView(context);
        this.titleView.setText(title);
        this.titleView.setTextSize(18);
        this.titleView.setTextColor(0xFF424242);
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

        this.divider = new View(context);
        this.divider.setBackgroundColor(0xFFE5E5E5);
        this.addView(this.divider);
    }

    public void setMoreRunnable(DelayedTask moreListener) {
        this.moreListener = moreListener;
    }

    private TextView titleView;
    private int statusBarHeight;
    private int smallPadding;
    private int padding;
    private View divider;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A 0 spec is UNSPECIFIED for both sides, so the title takes its natural text size.
        this.titleView.measure(0, 0);
        ViewUtils.measure(this.moreIcon, this.iconSize, this.iconSize);
        // The height ignores the spec: status bar + 12 + 24 + 12 dp.
        int height = this.statusBarHeight + this.smallPadding * 2 + this.iconSize;
        ViewUtils.measure(this.divider, width, ViewUtils.dp(0.5f));
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = this.statusBarHeight;
        // The band below the status bar uses the icon's measured height, which onMeasure sets even
        // while the icon is hidden. With a 24 dp icon the band is 48 dp.
        int h = this.smallPadding * 2 + this.moreIcon.getMeasuredHeight();
        // Centres the title on both axes within that band. For example, with a 1080 px width, a
        // 200 px title and a 144 px band, x = 440 and the title sits at the band's middle.
        ViewUtils.layout(this.titleView, (this.getMeasuredWidth() - this.titleView.getMeasuredWidth()) / 2, y + (h - this.titleView.getMeasuredHeight()) / 2);
        // Right-aligns the icon with a 16 dp margin and places it 12 dp below the status bar.
        int x = this.getMeasuredWidth() - this.padding - this.iconSize;
        ViewUtils.layout(this.moreIcon, x, y + this.smallPadding);
        ViewUtils.layout(this.divider, 0, this.getMeasuredHeight() - this.divider.getMeasuredHeight());
    }

    public void setMoreIcon(int iconRes) {
        this.moreIcon.setImageResource(iconRes);
        this.moreIcon.setVisibility(VISIBLE);
    }
}
