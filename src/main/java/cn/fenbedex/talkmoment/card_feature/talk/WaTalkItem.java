package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.utils.DateUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.widget.ActionSheet;

import java.util.ArrayList;

import org.json.JSONArray;

import unnamed.LayoutUtil;

/**
 * One room of the message list: avatar, name, last message, time and unread count; pinned rooms
 * are tinted. A tap opens the room; a long press offers to delete it from the list.
 */
public class WaTalkItem extends WaBaseRecycleItem<WaTalkModel> implements WaTalkModel.ModelChangedListener {

    private final ImageView avatar;
    private final TextView name;
    private final TextView message;
    private final TextView time;
    private final UnreadBadgeView badge;
    private final int avatarSize = LayoutUtil.dp(48);
    private final int padding = LayoutUtil.dp(16);

    public WaTalkItem(@NonNull Context context) {
        super(context);
        avatar = new ImageView(context);
        addView(avatar);

        name = new TextView(context);
        name.setTextSize(16);
        name.setTextColor(0xFF222222);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        addView(name);

        message = new TextView(context);
        message.setTextSize(13);
        message.setTextColor(0xFF909090);
        message.setSingleLine();
        message.setEllipsize(TextUtils.TruncateAt.END);
        addView(message);

        time = new TextView(context);
        time.setTextSize(11);
        time.setTextColor(0xFFB0B0B0);
        addView(time);

        badge = new UnreadBadgeView(context, true);
        addView(badge);
    }

    @Override
    protected void onModelChanged(WaTalkModel model) {
        model.addModelChangedListener(this);
        bind(model);
    }

    @Override
    public void onTalkModelChanged(final WaTalkModel model) {
        AppController.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (model == mModel) {
                    bind(model);
                }
            }
        });
    }

    private void bind(WaTalkModel model) {
        setBackgroundColor(model.mIsTop ? 0xFFF7F7F7 : 0xFFFFFFFF);
        name.setText(model.mName == null ? "" : model.mName);
        message.setText(model.mLastMessage == null ? model.mDesc : model.mLastMessage);
        time.setText(model.mLastUpdateTime > 0 ? DateUtils.formatChatTime(model.mLastUpdateTime) : "");
        badge.setNum(model.mUnReadNum);
        LayoutUtil.loadRoundImage(avatar, firstAvatar(model.mAvatar), avatarSize, avatarSize, avatarSize / 2);
        requestLayout();
    }

    /** The avatar is one URL, or a JSON array of the members' URLs of which the first is shown. */
    private static String firstAvatar(String avatar) {
        if (avatar != null && avatar.startsWith("[")) {
            try {
                return new JSONArray(avatar).optString(0);
            } catch (Exception e) {
                return null;
            }
        }
        return avatar;
    }

    @Override
    public void onClick(View view) {
        if (mModel != null) {
            TalkManager.getInstance().openChat(getContext(), mModel);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        final WaTalkModel model = mModel;
        final TalkDispatcher store = TalkManager.getInstance().getTalkModelStore();
        if (model == null || store == null) {
            return false;
        }
        ArrayList<String> items = new ArrayList<>();
        items.add("删除该聊天");
        final ActionSheet[] sheet = new ActionSheet[1];
        sheet[0] = new ActionSheet.ListDialogBuilder().setItems(items).setCancelable(true)
                .setListener(new ActionSheet.ListDialogListener() {
                    @Override
                    public void onItemClick(String title, int index, int icon) {
                        if (index == 0) {
                            store.removeRoom(model);
                            TalkManager.getInstance().refreshUnread();
                        }
                        sheet[0].dismiss();
                    }
                }).build(getContext());
        sheet[0].show();
        return true;
    }

    @Override
    public void release() {
        if (mModel != null) {
            mModel.removeModelChangedListener(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = LayoutUtil.dp(72);
        LayoutUtil.measureExactly(avatar, avatarSize, avatarSize);
        time.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        badge.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int textWidth = Math.max(0, width - padding * 3 - avatarSize - time.getMeasuredWidth());
        name.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
        message.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - padding * 3 - avatarSize), MeasureSpec.AT_MOST),
                MeasureSpec.UNSPECIFIED);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = getMeasuredHeight();
        LayoutUtil.layout(avatar, padding, (height - avatarSize) / 2);
        LayoutUtil.layout(badge, avatar.getRight() - badge.getMeasuredWidth() + LayoutUtil.dp(4), avatar.getTop() - LayoutUtil.dp(4));
        int textX = avatar.getRight() + padding;
        int textTop = (height - name.getMeasuredHeight() - message.getMeasuredHeight() - LayoutUtil.dp(4)) / 2;
        LayoutUtil.layout(name, textX, textTop);
        LayoutUtil.layout(message, textX, name.getBottom() + LayoutUtil.dp(4));
        LayoutUtil.layout(time, getMeasuredWidth() - padding - time.getMeasuredWidth(), textTop);
    }
}
