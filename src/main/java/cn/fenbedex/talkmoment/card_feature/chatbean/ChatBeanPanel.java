/*
 * Lays out a chat-bean panel with hand-written measure and layout passes. The panel contains a
 * header with a card, name, description and avatar, plus a full-width divider, a list inset by
 * paddingH and paddingV, and a footer. The panel always takes the full size its parent offers.
 * Header and footer heights come from their own height fields, not from their content.
 */
package cn.fenbedex.talkmoment.card_feature.chatbean;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.LayoutUtil;

public class ChatBeanPanel extends ViewGroup {
    private WaRecycleView<ChatBeanModel> recycleView;
    private ChatBeanHeaderView header;
    private ChatBeanFooterView footer;
    private TitleBar2 divider;

    private int paddingV;
    private int paddingH;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        LayoutUtil.measure(header, width, 0);

        // The list loses paddingH on both sides, plus paddingV and 8 dp of height. For example,
        // width 360 with paddingH 16 gives a list width of 328.
        LayoutUtil.measure(recycleView, width - paddingH * 2, height - paddingV - LayoutUtil.dp(8));
        // The footer is exactly as wide as the list.
        LayoutUtil.measure(footer, recycleView.getMeasuredWidth(), 0);

        LayoutUtil.measure(divider, width, 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The header and divider both sit at the panel's origin.
        LayoutUtil.layout(header, 0, 0);
        LayoutUtil.layout(divider, 0, 0);

        // The list and footer share the same padded origin.
        LayoutUtil.layout(recycleView, paddingH, paddingV);
        LayoutUtil.layout(footer, paddingH, paddingV);
    }

    class ChatBeanHeaderView extends ViewGroup {
        private int height;
        private View cardBackground;
        private ImageView avatarView;
        private TextView nameView;
        private TextView descView;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Ignores the height spec and uses the header's own height field.
            int height = this.height;

            // The card is inset 40 dp from each side and is a fixed 56 dp tall.
            int cardWidth = width - LayoutUtil.dp(40) * 2;
            int cardHeight = LayoutUtil.dp(56);
            LayoutUtil.measure(cardBackground, cardWidth, cardHeight);

            // A spec of 0 is UNSPECIFIED, so each text and the avatar take their natural size.
            nameView.measure(0, 0);
            descView.measure(0, 0);
            avatarView.measure(0, 0);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int x = LayoutUtil.dp(40);
            int y = LayoutUtil.dp(80);
            LayoutUtil.layout(cardBackground,x, y);

            x += LayoutUtil.dp(75);
            // The name starts 75 dp into the card and is centred vertically within the card's
            // height.
            y += (cardBackground.getMeasuredHeight() - nameView.getMeasuredHeight()) / 2;
            LayoutUtil.layout(nameView, x, y);

            x += (nameView.getMeasuredWidth() + LayoutUtil.dp(8));
            // The description follows the name after an 8 dp gap and is centred against the name's
            // height rather than the card's.
            y += ((nameView.getMeasuredHeight() - descView.getMeasuredHeight()) / 2);
            LayoutUtil.layout(descView, x, y);

            // The avatar sits at the left edge, 10 dp above the card's top (70 dp against the
            // card's 80 dp).
            y = LayoutUtil.dp(70);
            LayoutUtil.layout(avatarView, 0, y);
        }

        protected ChatBeanHeaderView() {
            super(null);
        }
    }

    class ChatBeanFooterView extends ViewGroup {
        private int height;
        private TextView titleView;
        private TextView subtitleView;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Like the header, the footer's height comes from its own field, not from the spec.
            int height = this.height;

            titleView.measure(0, 0);
            subtitleView.measure(0, 0);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The title and subtitle share a 16 dp indent and sit at fixed tops of 15 dp and 51
            // dp.
            int x = LayoutUtil.dp(16);
            int y = LayoutUtil.dp(15);

            LayoutUtil.layout(titleView, x, y);

            y = LayoutUtil.dp(51);
            LayoutUtil.layout(subtitleView, x, y);
        }

        protected ChatBeanFooterView() {
            super(null);
        }
    }

    protected ChatBeanPanel() {
        super(null);
    }
}
