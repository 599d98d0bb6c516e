/*
 * Binds one WaMemberItemData to a grid cell and turns taps into numbered actions for a
 * WaMemberActionListener. onModelChanged shows either the avatar (type 0) or the round slot label
 * (any other type), never both, and sets the caption. The click handlers read mModel when the tap
 * happens, so a reused cell reports for whatever it shows now. Measure and layout stack a centred
 * square the size of the avatar above a caption as wide as the cell.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.ImageRequestManager;
import unnamed.LayoutUtil;

/**
 * A cell of the admins' grid: a member's round avatar and name, or a free slot ("+", type 1) or
 * the full-slots marker (type 2). A tap on a slot asks to become admin (action 0 with the type),
 * on a member opens their profile (action 1 with the uid); a long press on a member offers to
 * remove them (action 2 with the uid).
 */
public class WaMemberItemShellBaseView extends WaBaseRecycleItem<WaMemberItemData> {

    /**
     * The avatar, the slot circle and the layout all use this size, so both squares fill the same
     * spot and changing it moves all three.
     */
    private final int avatarSize = LayoutUtil.dp(48);
    private final ImageView avatarView;
    private final TextView slotView;
    private final TextView nameView;

    public WaMemberItemShellBaseView(Context context, final WaMemberActionListener actionListener) {
        super(context);

        avatarView = new ImageView(context);
        addView(avatarView);

        slotView = new TextView(context);
        slotView.setGravity(Gravity.CENTER);
        slotView.setTextColor(0xffbababa);
        slotView.setTextSize(24);
        // A radius of half the size makes the slot background a circle as large as the avatar.
        LayoutUtil.setRoundBackground(slotView, 0xfff1f3f5, avatarSize / 2);
        addView(slotView);

        nameView = new TextView(context);
        nameView.setTextSize(12);
        nameView.setTextColor(0xff757575);
        nameView.setGravity(Gravity.CENTER);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        addView(nameView);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a cell with no model bound is ignored.
                if (mModel == null) {
                    return;
                }
                // Any non-zero type, 1 or 2, sends action 0 with that type, so the listener tells
                // a free slot from the full marker by the second argument.
                if (mModel.type != 0) {
                    actionListener.onAction(0, mModel.type);
                } else {
                    actionListener.onAction(1, mModel.userId);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false for slots and unbound cells leaves the long press unconsumed;
                // only members trigger action 2.
                if (mModel == null || mModel.type != 0) {
                    return false;
                }
                actionListener.onAction(2, mModel.userId);
                return true;
            }
        });
    }

    @Override
    protected void onModelChanged(WaMemberItemData model) {
        // Every type other than 0 and 1 renders as the full marker.
        boolean slot = model.type != 0;
        slotView.setVisibility(slot ? VISIBLE : GONE);
        avatarView.setVisibility(slot ? GONE : VISIBLE);
        if (slot) {
            slotView.setText(model.type == 1 ? "+" : "满");
            nameView.setText(model.type == 1 ? "空位" : "已满");
        } else {
            nameView.setText(model.nickName);
            // Only member cells start an image load; slot cells hide the avatar view instead of
            // clearing it.
            LayoutUtil.loadRoundImage(avatarView, model.avatar, avatarSize, avatarSize, avatarSize / 2);
        }
    }

    @Override
    public void release() {
        super.release();
        // Cancels the avatar's image request after the base class's own release.
        ImageRequestManager.clear(avatarView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Both squares are measured on every pass, whatever the type.
        LayoutUtil.measureExactly(avatarView, avatarSize);
        LayoutUtil.measureExactly(slotView, avatarSize);
        nameView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
        // Height is the avatar, a LayoutUtil.dp(4) gap, the caption's one line and
        // LayoutUtil.dp(8) below. The width is whatever the grid column gives.
        setMeasuredDimension(width, avatarSize + LayoutUtil.dp(4) + nameView.getMeasuredHeight() + LayoutUtil.dp(8));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: a cell 216 wide with avatar 144 gives x = 36, which centres the square. Avatar
        // and slot share that spot.
        int x = (getMeasuredWidth() - avatarSize) / 2;
        LayoutUtil.layout(avatarView, x, 0);
        LayoutUtil.layout(slotView, x, 0);
        // The caption spans the full cell width and centres its text by gravity.
        LayoutUtil.layout(nameView, 0, avatarSize + LayoutUtil.dp(4));
    }
}
