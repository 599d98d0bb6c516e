/*
 * Builds one tag-and-text row pair per RecommendCard in the models given to setTopModels, keeping
 * tags and rows in two parallel lists that onMeasure and onLayout walk by index. Each rebuild
 * drops the previous rows, tints the new tags with the last colour given to applyColors, and shows
 * the view only if at least one row was made. A row's tap checks the bridge's lock at that moment
 * before opening the post's detail view full screen.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.ChatMessageParser;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.group.GroupListBridge;

import unnamed.ActivityRouter;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;

/**
 * Header of a group's post list: one line per pinned or hot post, a tag then the post's summary.
 * A tap opens the post, unless the list is locked. Hidden while there is nothing to show.
 */
public class TopModelsView extends ViewGroup {

    private final GroupListBridge bridge;
    private final FansGroupModel group;
    /**
     * tags.get(i) belongs to rows.get(i); both are filled together in setTopModels and cleared
     * together in release, so the two sizes always match.
     */
    private final ArrayList<TextView> tags = new ArrayList<>();
    private final ArrayList<TextView> rows = new ArrayList<>();
    private final int padding = LayoutUtil.dp(12);
    /**
     * Last tag colour from applyColors, reused when setTopModels rebuilds so new tags match the
     * page's colours.
     */
    private int tagColor = 0xff117bfd;

    public TopModelsView(Context context, GroupListBridge bridge, boolean isAuditor, FansGroupModel group) {
        super(context);
        this.bridge = bridge;
        this.group = group;
        setVisibility(GONE);
    }

    public void setTopModels(ArrayList<CardModel> models) {
        // Clears the previous rows first, so repeated calls replace rather than append.
        release();
        for (CardModel model : models) {
            // Models whose tag is not a RecommendCard add no tag and no row, which keeps the two
            // lists aligned.
            if (!(model.mTag instanceof RecommendCard)) {
                continue;
            }
            final RecommendCard card = (RecommendCard) model.mTag;
            // Pinned needs both the card state and its group status present with a pin time above
            // 0; anything else, including a missing state, is labelled hot.
            boolean pinned = card.cardState != null && card.cardState.getmFansGroupStatus() != null
                    && card.cardState.getmFansGroupStatus().getTopFlag() > 0;

            TextView tag = new TextView(getContext());
            tag.setTextSize(11);
            tag.setText(pinned ? "置顶" : "热门");
            tag.setPadding(LayoutUtil.dp(4), 0, LayoutUtil.dp(4), 0);
            tags.add(tag);
            addView(tag);

            TextView row = new TextView(getContext());
            row.setTextSize(14);
            row.setTextColor(0xff424242);
            row.setSingleLine();
            row.setEllipsize(TextUtils.TruncateAt.END);
            String summary = card.message == null ? null : ChatMessageParser.extractSummary(card.message);
            // Falls back to the card title when there is no message or its summary is empty.
            row.setText(TextUtils.isEmpty(summary) ? card.title : summary);
            row.setOnClickListener(new OnSafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // The lock is read at tap time, so locking the list after the rows are built
                    // still blocks opening.
                    if (bridge != null && bridge.isLocked) {
                        return;
                    }
                    GroupNotificationDetailView detailView = new GroupNotificationDetailView(getContext(), card, group);
                    AppController.getInstance().showFullView(detailView, (ActivityRouter.Callback) null);
                }
            });
            rows.add(row);
            addView(row);
        }
        applyColors(0, tagColor);
        setVisibility(rows.isEmpty() ? GONE : VISIBLE);
        requestLayout();
    }

    public void hideTopModels() {
        setVisibility(GONE);
    }

    /** The page's colours: bg for the background (0 keeps it), fg for the tags. */
    public void applyColors(int bg, int fg) {
        if (bg != 0) {
            setBackgroundColor(bg);
        }
        tagColor = fg;
        for (TextView tag : tags) {
            tag.setTextColor(fg);
            // The tag background is the tag colour at alpha 0x1a: 0xff117bfd becomes 0x1a117bfd.
            LayoutUtil.setRoundBackground(tag, (fg & 0x00ffffff) | 0x1a000000, LayoutUtil.dp(2));
        }
    }

    /** Drops the rows. */
    public void release() {
        removeAllViews();
        tags.clear();
        rows.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An empty list measures to height 0; otherwise top padding plus each row's height and the
        // padding under it.
        int height = rows.isEmpty() ? 0 : padding;
        for (int i = 0; i < rows.size(); i++) {
            tags.get(i).measure(0, 0);
            // Space left for the text is the width less both side paddings, the tag and an 8dp
            // gap, e.g. 1080 - 72 - 90 - 24 = 894 px with 36 px padding, a 90 px tag and a 24 px
            // gap; clamped at 0 for narrow widths.
            int rest = width - 2 * padding - tags.get(i).getMeasuredWidth() - LayoutUtil.dp(8);
            rows.get(i).measure(MeasureSpec.makeMeasureSpec(Math.max(0, rest), MeasureSpec.AT_MOST), 0);
            height += rows.get(i).getMeasuredHeight() + padding;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = padding;
        for (int i = 0; i < rows.size(); i++) {
            TextView tag = tags.get(i);
            TextView row = rows.get(i);
            // Centres the tag vertically on its row's height.
            LayoutUtil.layout(tag, padding, y + (row.getMeasuredHeight() - tag.getMeasuredHeight()) / 2);
            LayoutUtil.layout(row, tag.getRight() + LayoutUtil.dp(8), y);
            y += row.getMeasuredHeight() + padding;
        }
    }
}
