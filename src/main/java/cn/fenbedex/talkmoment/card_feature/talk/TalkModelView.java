/*
 * One card for a WaTalkModel: a coloured circle holding the first character of the model's name,
 * the name below it, and an unread badge at the icon's top right. The card listens to the model
 * only while it is attached, and each change is applied on the UI thread through AppController. A
 * tap records the read time and asks TalkManager to recount unread messages. For model types 6 to
 * 9 it also opens a GroupNotificationDetailHeader page, which gets the read time from before the
 * tap.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailHeader;

import unnamed.LayoutUtil;

/**
 * One fixed row of the message centre (mentions or a kind of group notification) shown as a
 * round icon with its title and unread count. A tap marks it read and, for notifications, opens
 * their list.
 */
public class TalkModelView extends FrameLayout implements WaTalkModel.ModelChangedListener {

    /**
     * The circle's colour is picked from this palette by the model's type.
     */
    private static final int[] COLORS = {0xFF3D8AF7, 0xFF2BC48A, 0xFFFF9500, 0xFFFF5A5F, 0xFF8E6CEF};

    private final WaTalkModel model;
    private final TextView icon;
    private final TextView title;
    private final UnreadBadgeView badge;
    /**
     * Side of the round icon, used for measuring it and for centring it.
     */
    private final int iconSize = LayoutUtil.dp(44);

    public TalkModelView(Context context, WaTalkModel model) {
        super(context);
        this.model = model;

        icon = new TextView(context);
        icon.setGravity(Gravity.CENTER);
        icon.setTextColor(Color.WHITE);
        icon.setTextSize(18);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // The type picks the colour. For example, type 7 gives 7 % 5 = 2, which is 0xFFFF9500, and
        // Math.abs keeps negative types inside the array.
        circle.setColor(COLORS[Math.abs(model.mType) % COLORS.length]);
        icon.setBackgroundDrawable(circle);
        addView(icon);

        title = new TextView(context);
        title.setTextSize(12);
        title.setTextColor(0xFF424242);
        title.setGravity(Gravity.CENTER);
        addView(title);

        badge = new UnreadBadgeView(context, true);
        addView(badge);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
        // Fills the views right away, so the card shows the model even before it is attached.
        onTalkModelChanged(model);
    }

    private void open() {
        // Read before updateReadTime overwrites it, so the detail page receives the time as it was
        // before this tap.
        long lastReadTime = model.mLastReadTime;
        model.updateReadTime();
        TalkManager.getInstance().refreshUnread();
        // Only types 6 to 9 open a page; any other type is just marked read.
        if (model.mType >= 6 && model.mType <= 9) {
            AppController.getInstance().showPage(new GroupNotificationDetailHeader(getContext(), model, lastReadTime), null);
        }
    }

    @Override
    public void onTalkModelChanged(final WaTalkModel changed) {
        // The text and badge are changed on the UI thread whichever thread reports the change.
        AppController.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String name = changed.mName == null ? "" : changed.mName;
                // A null or empty name gives an empty icon; otherwise the icon shows the name's
                // first character.
                icon.setText(name.isEmpty() ? "" : name.substring(0, 1));
                title.setText(name);
                badge.setNum(changed.mUnReadNum);
                requestLayout();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The card listens only while attached, and the resync on the next line picks up any
        // change made while it was detached.
        model.addModelChangedListener(this);
        onTalkModelChanged(model);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters so the model stops calling back into a view that is no longer shown.
        model.removeModelChangedListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no usable width from the parent, the card falls back to 72dp.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
            width = LayoutUtil.dp(72);
        }
        LayoutUtil.measureExactly(icon, iconSize, iconSize);
        // AT_MOST keeps the title no wider than the card.
        title.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
        badge.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // At density 3 with a 48px title: 36 + 132 + 18 + 48 + 36 = 270px.
        int height = LayoutUtil.dp(12) + iconSize + LayoutUtil.dp(6) + title.getMeasuredHeight() + LayoutUtil.dp(12);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int iconX = (width - iconSize) / 2;
        int iconY = LayoutUtil.dp(12);
        LayoutUtil.layout(icon, iconX, iconY);
        // The title is centred horizontally and starts 6dp below the icon.
        LayoutUtil.layout(title, (width - title.getMeasuredWidth()) / 2, icon.getBottom() + LayoutUtil.dp(6));
        // The badge straddles the icon's right edge, half on each side, and rises 4dp above the
        // icon's top.
        LayoutUtil.layout(badge, icon.getRight() - badge.getMeasuredWidth() / 2, iconY - LayoutUtil.dp(4));
    }
}
