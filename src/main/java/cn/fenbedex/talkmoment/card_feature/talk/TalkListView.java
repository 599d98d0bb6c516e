/*
 * Makes one TalkModelView card for each system model that TalkManager returns, and lays the cards
 * side by side in equal shares across the top. The invite row goes below the tallest card, and the
 * chat title goes below the invite row. The owner shows or hides the title with
 * setTalkListTitleVisible, which also refreshes the unread text from TalkManager. Cards are
 * created only in the constructor.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppController;

import java.util.ArrayList;

import unnamed.InviteRowView;
import unnamed.LayoutUtil;

/**
 * The head of the message centre: a row with a card per fixed row (mentions and group
 * notifications), the invite row, and the title above the room list, shown while it has rooms.
 */
public class TalkListView extends FrameLayout {

    /**
     * The list exactly as TalkManager returned it, handed out as is by getTalkModels.
     */
    private final ArrayList<WaTalkModel> talkModels;
    private final ArrayList<TalkModelView> cards = new ArrayList<>();
    private final InviteRowView inviteRow;
    private final TextView titleView;

    public TalkListView(Context context) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);

        talkModels = TalkManager.getInstance().getSystemModels();
        for (WaTalkModel model : talkModels) {
            TalkModelView card = new TalkModelView(context, model);
            cards.add(card);
            addView(card);
        }

        inviteRow = new InviteRowView(context);
        inviteRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the invite row starts a share tagged "talk_invite".
                AppController.getInstance().share("talk_invite");
            }
        });
        addView(inviteRow);

        titleView = new TextView(context);
        titleView.setTextSize(13);
        titleView.setTextColor(0xFF808080);
        titleView.setBackgroundColor(0xFFF5F5F5);
        titleView.setPadding(LayoutUtil.dp(16), LayoutUtil.dp(8), LayoutUtil.dp(16), LayoutUtil.dp(8));
        titleView.setText("聊天");
        // Hidden at first, so neither measure nor layout counts it until the owner shows it.
        titleView.setVisibility(GONE);
        addView(titleView);
    }

    public ArrayList<WaTalkModel> getTalkModels() {
        return talkModels;
    }

    public void setTalkListTitleVisible(boolean visible) {
        int unread = TalkManager.getInstance().getUnreadCount();
        // For example, 3 unread gives "聊天（3条未读）", and 0 or fewer gives just "聊天".
        titleView.setText(unread > 0 ? "聊天（" + unread + "条未读）" : "聊天");
        titleView.setVisibility(visible ? VISIBLE : GONE);
        // Needed because showing or hiding the title changes this view's height.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width is split evenly among all cards, for example 1080 / 2 = 540 each, and any
        // remainder pixels stay empty at the right. With no cards the share is 0, which avoids
        // dividing by zero.
        int cardWidth = cards.isEmpty() ? 0 : width / cards.size();
        int cardsHeight = 0;
        for (TalkModelView card : cards) {
            // A card that has been given another parent is skipped here and in onLayout, but it
            // still counts in the width share above.
            if (card.getParent() != this) {
                continue;
            }
            card.measure(MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            // The row of cards is as tall as its tallest card.
            cardsHeight = Math.max(cardsHeight, card.getMeasuredHeight());
        }
        int height = cardsHeight;
        if (inviteRow.getVisibility() != GONE) {
            inviteRow.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            height += inviteRow.getMeasuredHeight();
        }
        if (titleView.getVisibility() != GONE) {
            titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            height += titleView.getMeasuredHeight();
        }
        // The height is the sum of the visible parts, and heightMeasureSpec is ignored.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        int y = 0;
        for (TalkModelView card : cards) {
            if (card.getParent() != this) {
                continue;
            }
            // Cards are placed left to right at y 0, each starting where the previous one ended.
            LayoutUtil.layout(card, x, 0);
            x += card.getMeasuredWidth();
            y = Math.max(y, card.getMeasuredHeight());
        }
        if (inviteRow.getVisibility() != GONE) {
            // Starts at the tallest card's bottom, which is the same height that onMeasure counted
            // for the cards.
            LayoutUtil.layout(inviteRow, 0, y);
            y += inviteRow.getMeasuredHeight();
        }
        if (titleView.getVisibility() != GONE) {
            LayoutUtil.layout(titleView, 0, y);
        }
    }
}
