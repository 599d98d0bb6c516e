/*
 * Shows a group's avatar, name, member count and intro in a card whose height follows the intro's
 * length. setGroupInfo pushes the values into the child views, starts the round avatar load and
 * asks for a new layout; recycle clears that image request. onMeasure gives the name the width
 * right of the avatar and gives the intro the full width inside the padding. onLayout centres the
 * name and count as one block against the avatar. The model passed to setFansGroupModel is only
 * stored here.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

import unnamed.ImageRequestManager;
import unnamed.LayoutUtil;

/**
 * The info card at the top of a group's profile page: round avatar, name and member count beside
 * it, and the group's intro below.
 */
public class FansGroupInfoView extends ViewGroup {

    /**
     * Both sizes are fixed when the view is created, and every measure and layout step derives
     * positions from them.
     */
    private final int avatarSize = LayoutUtil.dp(60);
    private final int padding = LayoutUtil.dp(16);

    private final ImageView avatarView;
    private final TextView nameView;
    private final TextView countView;
    private final TextView introView;
    private FansGroupModel groupModel;

    public FansGroupInfoView(Context context) {
        super(context);

        avatarView = new ImageView(context);
        addView(avatarView);

        nameView = new TextView(context);
        nameView.setTextSize(18);
        nameView.setTextColor(0xff424242);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.getPaint().setFakeBoldText(true);
        addView(nameView);

        countView = new TextView(context);
        countView.setTextSize(13);
        countView.setTextColor(0xffa6a6a6);
        addView(countView);

        introView = new TextView(context);
        introView.setTextSize(14);
        introView.setTextColor(0xff757575);
        addView(introView);
    }

    public void setFansGroupModel(FansGroupModel model) {
        this.groupModel = model;
    }

    public void setGroupInfo(String name, String avatarUrl, String intro, int memberCount) {
        nameView.setText(name);
        // The count is shown as a raw int with no formatting, so 12000 shows as 12000.
        countView.setText("成员 " + memberCount);
        // A null or empty intro shows the placeholder text instead.
        introView.setText(TextUtils.isEmpty(intro) ? "这个圈子还没有简介" : intro);
        // A corner radius of avatarSize / 2 turns the square image into a circle.
        LayoutUtil.loadRoundImage(avatarView, avatarUrl, avatarSize, avatarSize, avatarSize / 2);
        // New text can change the intro's height, so the card has to be measured again.
        requestLayout();
    }

    /** Drops the avatar's image request when the page goes away. */
    public void recycle() {
        ImageRequestManager.clear(avatarView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Three paddings are subtracted: left of the avatar, between avatar and text, and at the
        // right edge. Example: width 1000, padding 50 and avatar 180 leave 1000-150-180 = 670. The
        // spec below clamps a negative result to 0.
        int textWidth = width - 3 * padding - avatarSize;
        LayoutUtil.measureExactly(avatarView, avatarSize);
        nameView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, textWidth), MeasureSpec.AT_MOST), 0);
        // The count is measured at its natural size with UNSPECIFIED specs, so its width is not
        // limited.
        countView.measure(0, 0);
        // The intro is exactly as wide as the card minus both paddings and wraps to as many lines
        // as it needs.
        introView.measure(MeasureSpec.makeMeasureSpec(width - 2 * padding, MeasureSpec.EXACTLY), 0);
        // Height is padding, avatar, padding, intro, padding. The name and count sit inside the
        // avatar's band and add nothing.
        setMeasuredDimension(width, padding + avatarSize + padding + introView.getMeasuredHeight() + padding);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(avatarView, padding, padding);
        int x = padding * 2 + avatarSize;
        // Centres name plus count against the avatar. Example: avatar 180, name 60 and count 40
        // give y = padding + 40. Texts taller than the avatar make the offset negative, so they
        // start above padding.
        int y = padding + (avatarSize - nameView.getMeasuredHeight() - countView.getMeasuredHeight()) / 2;
        LayoutUtil.layout(nameView, x, y);
        LayoutUtil.layout(countView, x, nameView.getBottom());
        // The intro is placed from the avatar's laid-out bottom, so the avatar has to be placed
        // first.
        LayoutUtil.layout(introView, padding, avatarView.getBottom() + padding);
    }
}
