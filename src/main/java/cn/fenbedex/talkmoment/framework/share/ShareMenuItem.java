package cn.fenbedex.talkmoment.framework.share;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.LayoutUtil;

/**
 * One entry of a share or action menu: an icon over its title (or beside it, when not vertical).
 * The menu tells the entries apart by id or title; extra carries what the entry acts on.
 */
public class ShareMenuItem extends LinearLayout {

    private final ImageView iconView;
    private final TextView titleView;
    /** What the entry acts on, such as the group of a post. */
    public Object extra;

    public ShareMenuItem(Context context, boolean vertical) {
        super(context);
        setOrientation(vertical ? VERTICAL : HORIZONTAL);
        setGravity(Gravity.CENTER);
        setPadding(0, LayoutUtil.dp(8), 0, LayoutUtil.dp(8));

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView, new LayoutParams(LayoutUtil.dp(44), LayoutUtil.dp(44)));

        titleView = new TextView(context);
        titleView.setTextSize(12);
        titleView.setTextColor(0xFF424242);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = vertical ? LayoutUtil.dp(6) : 0;
        params.leftMargin = vertical ? 0 : LayoutUtil.dp(8);
        addView(titleView, params);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    /** The icon's side in dp. */
    public void setIconSize(int dp) {
        LayoutParams params = (LayoutParams) iconView.getLayoutParams();
        params.width = LayoutUtil.dp(dp);
        params.height = LayoutUtil.dp(dp);
        iconView.setLayoutParams(params);
    }
}
