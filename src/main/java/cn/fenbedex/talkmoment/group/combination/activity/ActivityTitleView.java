/*
 * Draws a two-line caption: a white title on one line, ellipsized at the end, over a smaller white
 * subtitle, with an optional icon to the subtitle's left. onMeasure sets both text widths to the
 * parent width less 8dp of padding on each side, also less the icon width for the subtitle when
 * the icon shows. The view's height is the sum of the two text heights. onLayout pushes the title
 * down by a scaled offset and pulls the subtitle up by the same amount, so the pair exactly fills
 * that height. A top-to-bottom dark gradient can be switched on behind the text.
 */
package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.LayoutUtil;

class ActivityTitleView extends FrameLayout {

    private TextView titleView;
    private TextView subtitleView;
    private View iconView;
    private int horizontalPadding = LayoutUtil.dpToPx(8);

    public ActivityTitleView(@NonNull Context context) {
        super(context);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(LayoutUtil.dpToPx(4), LayoutUtil.dpToPx(8), LayoutUtil.dpToPx(3), 0);
        addView(titleView);
        subtitleView = new TextView(context);
        subtitleView.setTextSize(12);
        subtitleView.setTextColor(Color.WHITE);
        subtitleView.setPadding(LayoutUtil.dpToPx(4), LayoutUtil.dpToPx(12), LayoutUtil.dpToPx(4), LayoutUtil.dpToPx(12));
        addView(subtitleView);
        iconView = new View(context);
        iconView.setVisibility(GONE);
        addView(iconView);
        // Starts with a transparent background; WaPublishedCard turns the gradient on once a
        // remote cover image loads.
        setShadowEnabled(false);

    }

    public void setShadowEnabled(boolean enabled) {
        if (enabled) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            // Fades from fully transparent at the top to half-opaque black at the bottom.
            gradientDrawable.setColors(new int[]{0x00000000, 0x7f000000});
            gradientDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            setBackground(gradientDrawable);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setIconRes(int resId) {
        iconView.setBackgroundResource(resId);
        // Showing the icon makes onMeasure narrow the subtitle by the icon width and onLayout
        // shift it right by the same amount.
        iconView.setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A height spec of 0 is UNSPECIFIED, so the title takes its natural one-line height.
        titleView.measure(MeasureSpec.makeMeasureSpec(width - (horizontalPadding * 2), MeasureSpec.EXACTLY), 0);
        if (iconView.getVisibility() == VISIBLE) {
            iconView.measure(0, 0);
            subtitleView.measure(MeasureSpec.makeMeasureSpec(width - iconView.getMeasuredWidth() - (horizontalPadding * 2), MeasureSpec.EXACTLY), 0);
        } else {
            subtitleView.measure(MeasureSpec.makeMeasureSpec(width - horizontalPadding * 2, MeasureSpec.EXACTLY), 0);
        }

        setMeasuredDimension(width, titleView.getMeasuredHeight() + subtitleView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layoutAt(titleView, horizontalPadding, LayoutUtil.scaleToScreen(4));
        if (iconView.getVisibility() == VISIBLE) {
            // The subtitle's top is the title's bottom minus the same scaled 4 used as the title's
            // top offset, so the two cancel. A 60px title and a 50px subtitle give a 110px view,
            // with the title at 4..64 and the subtitle at 60..110.
            LayoutUtil.layoutAt(subtitleView, horizontalPadding + iconView.getMeasuredWidth(), titleView.getBottom() - LayoutUtil.scaleToScreen(4));
            // The icon is centred on the subtitle's vertical span, at the left padding.
            LayoutUtil.layoutVerticalCenter(iconView, subtitleView, horizontalPadding);
        } else {
            LayoutUtil.layoutAt(subtitleView, horizontalPadding, titleView.getBottom() - LayoutUtil.scaleToScreen(4));
        }
    }

    public void setTexts(String title, String subTitle) {
        titleView.setText(title);
        subtitleView.setText(subTitle);
    }
}
