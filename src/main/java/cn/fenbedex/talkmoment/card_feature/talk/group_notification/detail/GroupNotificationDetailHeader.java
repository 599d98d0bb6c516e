package cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.utils.DateUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.NotificationData;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoAuditModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoCommentModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoForwardModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoLikerModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoPostModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaLegoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import unnamed.LayoutUtil;
import unnamed.NotificationItem;
import unnamed.TimedListener;
import unnamed.UniqueItem;

/**
 * The page of one kind of group notification (new members, posts, likes or comments), newest
 * first; the ones newer than the last read time are tinted. A tap on one about a post opens the
 * post.
 */
public class GroupNotificationDetailHeader extends FrameLayout {

    private final TitleBar2 titleBar;
    private final WaRecycleView<NotificationItem> listView;
    private final TextView emptyView;
    private final long lastReadTime;
    private final WaTalkModel model;
    private final TimedListener<UniqueItem> loaderListener = new TimedListener<UniqueItem>() {
        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public void onItemsChanged(ArrayList<UniqueItem> items) {
            showItems(items);
        }
    };

    public GroupNotificationDetailHeader(@NonNull Context context, WaTalkModel model, long lastReadTime) {
        super(context);
        this.lastReadTime = lastReadTime;
        setBackgroundColor(0xFFF5F5F5);

        titleBar = new TitleBar2(context);
        titleBar.setTitle(model.mName != null ? model.mName : titleOf(model.mType));
        addView(titleBar);

        listView = new WaRecycleView<NotificationItem>(context) {
            @Override
            protected WaBaseRecycleItem<NotificationItem> getItemView(ViewGroup parent, int viewType) {
                return new NotificationRow(getContext());
            }
        };
        addView(listView);

        emptyView = new TextView(context);
        emptyView.setText("暂无消息");
        emptyView.setTextSize(14);
        emptyView.setTextColor(0xFF909090);
        emptyView.setGravity(Gravity.CENTER);
        addView(emptyView);

        this.model = model;
        showItems(model.getProvider().getSortedItems());
    }

    /** The page hears its card's loader while it is shown, and has it load what is new. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        model.setTalkMessageModelChangedListener(loaderListener);
        model.getProvider().load();
    }

    @Override
    protected void onDetachedFromWindow() {
        model.removeTalkMessageChangedListener();
        super.onDetachedFromWindow();
    }

    private void showItems(ArrayList<UniqueItem> sorted) {
        ArrayList<NotificationItem> items = new ArrayList<>();
        for (int i = sorted.size() - 1; i >= 0; i--) {
            if (sorted.get(i) instanceof NotificationItem) {
                NotificationItem item = (NotificationItem) sorted.get(i);
                if (item.model == null) {
                    item.parseModel();
                }
                items.add(item);
            }
        }
        listView.getAdapter().clear();
        listView.getAdapter().addAll(items);
        emptyView.setVisibility(items.isEmpty() ? VISIBLE : GONE);
    }

    private static String titleOf(int type) {
        switch (type) {
            case 6:
                return "新成员";
            case 8:
                return "赞";
            case 9:
                return "评论";
            default:
                return "投稿";
        }
    }

    /** The post a notification is about, or null. */
    private static WaLegoModel legoOf(Object data) {
        if (data instanceof WaGroupLegoPostModel) {
            return ((WaGroupLegoPostModel) data).mLegoModel;
        } else if (data instanceof WaGroupLegoCommentModel) {
            return ((WaGroupLegoCommentModel) data).mLegoModel;
        } else if (data instanceof WaGroupLegoLikerModel) {
            return ((WaGroupLegoLikerModel) data).mLegoModel;
        } else if (data instanceof WaGroupLegoAuditModel) {
            return ((WaGroupLegoAuditModel) data).mLegoModel;
        } else if (data instanceof WaGroupLegoForwardModel) {
            return ((WaGroupLegoForwardModel) data).mLegoModel;
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        titleBar.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        int listHeight = Math.max(0, height - titleBar.getMeasuredHeight());
        LayoutUtil.measureExactly(listView, width, listHeight);
        LayoutUtil.measureExactly(emptyView, width, listHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(titleBar, 0, 0);
        LayoutUtil.layout(listView, 0, titleBar.getMeasuredHeight());
        LayoutUtil.layout(emptyView, 0, titleBar.getMeasuredHeight());
    }

    /** One notification: what happened, the post text and the time. */
    private class NotificationRow extends WaBaseRecycleItem<NotificationItem> {

        private final TextView summary;
        private final TextView content;
        private final TextView time;
        private final int padding = LayoutUtil.dp(16);

        NotificationRow(Context context) {
            super(context);
            summary = new TextView(context);
            summary.setTextSize(15);
            summary.setTextColor(0xFF222222);
            addView(summary);

            content = new TextView(context);
            content.setTextSize(13);
            content.setTextColor(0xFF808080);
            content.setMaxLines(2);
            content.setEllipsize(TextUtils.TruncateAt.END);
            content.setBackgroundColor(0xFFF2F2F2);
            content.setPadding(LayoutUtil.dp(8), LayoutUtil.dp(6), LayoutUtil.dp(8), LayoutUtil.dp(6));
            addView(content);

            time = new TextView(context);
            time.setTextSize(11);
            time.setTextColor(0xFFB0B0B0);
            addView(time);
        }

        @Override
        protected void onModelChanged(NotificationItem item) {
            setBackgroundColor(item.getTime() > lastReadTime ? 0xFFFFF8E6 : 0xFFFFFFFF);
            String line = "";
            String text = "";
            if (item.model instanceof NotificationData) {
                NotificationData data = (NotificationData) item.model;
                if (data instanceof WaGroupLegoCommentModel) {
                    WaGroupLegoCommentModel comment = ((WaGroupLegoCommentModel) data).init();
                    line = comment.getSummary() + "：" + comment.getCommentString();
                } else {
                    line = data.getSummary();
                }
                try {
                    text = data.getListItemSummary();
                } catch (NullPointerException e) {
                    text = "";
                }
            }
            summary.setText(line);
            content.setText(text);
            content.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
            time.setText(DateUtils.formatChatTime(item.getTime()));
            requestLayout();
        }

        @Override
        public void onClick(View view) {
            WaLegoModel lego = mModel == null ? null : legoOf(mModel.model);
            if (lego != null && lego.mId != 0) {
                AppController.getInstance().openPage(new GroupNotificationDetailView(getContext(), lego.mId, true));
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int textWidth = Math.max(0, width - padding * 2);
            int spec = MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST);
            summary.measure(spec, MeasureSpec.UNSPECIFIED);
            time.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int height = padding + summary.getMeasuredHeight();
            if (content.getVisibility() != GONE) {
                content.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
                height += LayoutUtil.dp(8) + content.getMeasuredHeight();
            }
            height += LayoutUtil.dp(6) + time.getMeasuredHeight() + padding;
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.layout(summary, padding, padding);
            int y = summary.getBottom();
            if (content.getVisibility() != GONE) {
                LayoutUtil.layout(content, padding, y + LayoutUtil.dp(8));
                y = content.getBottom();
            }
            LayoutUtil.layout(time, padding, y + LayoutUtil.dp(6));
        }
    }
}
