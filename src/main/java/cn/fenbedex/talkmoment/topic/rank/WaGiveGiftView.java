/*
 * Shows a gift picker: a horizontal list of four fixed gifts sits above a row holding the
 * remaining bean count and a send button. When an item cell gains focus, it writes its gift into
 * selectedGift. The send button passes whatever that field holds at click time to the listener set
 * through setOnClickSendButtonListener, so it may pass null. All children are measured and placed
 * by hand in onMeasure and onLayout from dp sizes converted in the constructor. The list is
 * itemHeight plus padding tall, and the bean row is centred in the height the parent grants below
 * it.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;

import unnamed.LayoutUtil;

public class WaGiveGiftView extends FrameLayout {
    /**
     * Replaced wholesale by loadGifts, which hands the new list to the adapter.
     */
    private ArrayList<RankStat> gifts = new ArrayList<>();
    /**
     * Written by a cell's focus listener and cleared by clearSelection; null until some cell first
     * gains focus.
     */
    private RankStat selectedGift;

    private WaRecycleView<RankStat> giftList;
    private View topDivider;
    private View bottomDivider;
    private IconTextView chatBeanView;
    private Button sendButton;

    /**
     * Every size field holds pixels converted once from dp in the constructor, and onMeasure and
     * onLayout read them without converting again.
     */
    private int padding;
    private int itemHeight;
    private int itemWidth;
    private int iconSize;
    private int nameHeight;
    private int heatHeight;
    private int giftSize;
    private int chatBeanHeight;
    private int sendButtonHeight;
    private int sendButtonWidth;

    interface OnGiftSendListener {
        void onGiftSend(RankStat gift);
    }

    public WaGiveGiftView(@NonNull Context context) {
        super(context);

        // A clickable view consumes the touches it receives, so taps on empty parts of the panel
        // are not passed to views underneath it.
        this.setClickable(true);

        padding = LayoutUtil.dp(16);
        itemHeight = LayoutUtil.dp(104);
        itemWidth = LayoutUtil.dp(80);
        iconSize = LayoutUtil.dp(40);
        nameHeight = LayoutUtil.dp(16);
        heatHeight = LayoutUtil.dp(14);
        giftSize = LayoutUtil.dp(42);
        chatBeanHeight = LayoutUtil.dp(20);

        sendButtonHeight = LayoutUtil.dp(30);
        sendButtonWidth = LayoutUtil.dp(60);

        // The anonymous subclass supplies a new WaGiftItemView for every view holder and ignores
        // the view type.
        giftList = new WaRecycleView<RankStat>(context) {
            @Override
            protected WaBaseRecycleItem<RankStat> getItemView(ViewGroup viewGroup, int i) {
                return new WaGiftItemView(context);
            }
        };
        // Half the padding above and below: 8dp + 104dp cell + 8dp fills exactly the itemHeight +
        // padding height that onMeasure gives the list.
        giftList.setPadding(0, padding / 2, 0, padding / 2);
        giftList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // With a horizontal layout manager, each cell gets 8dp on its left and the last cell also
        // 8dp on its right.
        giftList.addItemDecoration(new SpacingItemDecoration(LayoutUtil.dp(8), 0));
        addView(giftList);

        topDivider = new View(context);
        topDivider.setBackgroundColor(0xffe5e5e5);
        addView(topDivider);

        bottomDivider = new View(context);
        bottomDivider.setBackgroundColor(0xffe5e5e5);
        addView(bottomDivider);

        chatBeanView = new IconTextView(context, R.drawable.ic_chat_bean, "剩余聊豆: 0");
        chatBeanView.setTextSize(12);
        chatBeanView.setTextColor(0xff424242);
        chatBeanView.setInsets(LayoutUtil.dp(120), chatBeanHeight, chatBeanHeight, LayoutUtil.dp(4));
        addView(chatBeanView);

        sendButton = new Button(context);
        sendButton.setText("赠送");
        sendButton.setTextColor(0xffffffff);
        sendButton.setTextSize(14);
        sendButton.setPadding(0, 0, 0, 0);
        sendButton.setBackgroundResource(R.drawable.bg_gift_send_button);
        addView(sendButton);

        setBackgroundColor(0xffffffff);

        // Must run after giftList is created, because loadGifts fills it through getAdapter.
        loadGifts();
    }

    public void setChatBean(int beans) {
        chatBeanView.setText("剩余聊豆: " + beans);
    }

    /**
     * Replaces any earlier click handler. selectedGift is read when the button is tapped, not when
     * the listener is set, so a selection made later still counts. A null listener makes taps do
     * nothing.
     */
    public void setOnClickSendButtonListener(final OnGiftSendListener listener) {
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGiftSend(selectedGift);
                }
            }
        });
    }

    /**
     * Clearing a view group's focus also drops the focused cell's focus. The cells' focus listener
     * ignores focus loss, so the selection has to be nulled here explicitly.
     */
    public void clearSelection() {
        this.clearFocus();
        selectedGift = null;
    }

    /**
     * Builds the four gifts in display order and pushes them to the list adapter.
     */
    private void loadGifts() {
        gifts = new ArrayList<>();

        RankStat rankStat = new RankStat();
        rankStat.iconRes = R.drawable.gift_crown;
        rankStat.price = 5;
        rankStat.name = "戴王冠";
        rankStat.heat = 15;
        gifts.add(rankStat);

        rankStat = new RankStat();
        rankStat.iconRes = R.drawable.gift_flower;
        rankStat.price = 3;
        rankStat.name = "送花花";
        rankStat.heat = 9;
        gifts.add(rankStat);

        rankStat = new RankStat();
        rankStat.iconRes = R.drawable.gift_heart;
        rankStat.price = 1;
        rankStat.name = "小心心";
        rankStat.heat = 3;
        gifts.add(rankStat);

        rankStat = new RankStat();
        rankStat.iconRes = R.drawable.gift_eye_roll;
        rankStat.price = 2;
        rankStat.name = "翻白眼";
        // A negative heat is shown by onModelChanged with its minus sign and no plus.
        rankStat.heat = -6;
        gifts.add(rankStat);

        giftList.getAdapter().replaceWith(gifts);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is taken from the spec size whatever its mode, so the panel fills what the
        // parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        LayoutUtil.measure(giftList, width, itemHeight + padding);
        // padding / 16 is a 1dp line, since padding is 16dp.
        LayoutUtil.measure(topDivider, width, padding / 16);
        LayoutUtil.measure(bottomDivider, width, padding / 16);

        LayoutUtil.measure(chatBeanView, 0, 0);
        LayoutUtil.measure(sendButton, sendButtonWidth, sendButtonHeight);

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The top divider and the list share the origin. The divider was added after the list, so
        // it draws over the list's top padding.
        LayoutUtil.layout(topDivider, 0, 0);
        LayoutUtil.layout(giftList, 0, 0);
        // Placed directly under the list, whose height is itemHeight + padding.
        LayoutUtil.layout(bottomDivider, 0, itemHeight + padding + 0);

        int x = padding;
        // Centres the bean row in the space left under the list. With a 180dp panel: 120 + (180 -
        // 16 - 104 - 20) / 2 = 140dp.
        int y = itemHeight + padding + (getMeasuredHeight() - padding - itemHeight - chatBeanHeight) / 2;

        LayoutUtil.layout(chatBeanView, x, y);


        x = getMeasuredWidth() - padding - sendButtonWidth;
        // The button is 10dp taller than the bean row, so moving it up 5dp (to 135dp in the
        // example) aligns the two centres.
        y = y - (sendButtonHeight - chatBeanHeight) / 2;
        LayoutUtil.layout(sendButton, x, y);
    }

    /**
     * Inner class, so its focus listener can write the outer view's selectedGift and its layout
     * can read the outer sizes.
     */
    class WaGiftItemView extends WaBaseRecycleItem<RankStat> {

        private ImageView mIcon;
        private IconTextView mPriceView;
        private TextView mNameView;
        private TextView mHeatValue;

        public WaGiftItemView(@NonNull Context context) {
            super(context);

            mIcon = new ImageView(context);
            addView(mIcon);

            mPriceView = new IconTextView(context, R.drawable.ic_chat_bean, "");
            mPriceView.setTextSize(10);
            mPriceView.setTextColor(0xff424242);
            mPriceView.setInsets(LayoutUtil.dp(18), LayoutUtil.dp(14), LayoutUtil.dp(12), 0);
            addView(mPriceView);

            mNameView = new TextView(context);
            mNameView.setTextSize(11);
            mNameView.setTextColor(0xff424242);
            mNameView.setGravity(Gravity.CENTER);
            addView(mNameView);

            mHeatValue = new TextView(context);
            mHeatValue.setTextSize(10);
            mHeatValue.setTextColor(0xffa6a6a6);
            mHeatValue.setGravity(Gravity.CENTER);
            addView(mHeatValue);

            // Being focusable in touch mode makes the first tap on a cell give it focus. Only one
            // view holds focus at a time, so at most one gift is selected.
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
            this.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // mModel is the gift bound to this cell when focus arrives. Recycled cells
                        // therefore select whatever they currently show.
                        selectedGift = mModel;
                    }
                }
            });

            this.setBackgroundResource(R.drawable.bg_gift_cell);
        }

        @Override
        protected void onModelChanged(RankStat model) {
            mIcon.setBackgroundResource(model.iconRes);
            mPriceView.setText("" + model.price);
            mNameView.setText(model.name);
            // Zero and positive heat get an explicit plus: 15 shows "+15" and 0 shows "+0", while
            // -6 shows "-6".
            if (model.heat >= 0) {
                mHeatValue.setText("热度" + " +" + model.heat);
            } else {
                mHeatValue.setText("热度" + " " + model.heat);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The cell ignores the specs and is always 80dp by 104dp.
            int width = itemWidth;
            int height = itemHeight;

            LayoutUtil.measure(mIcon, iconSize, iconSize);
            LayoutUtil.measure(mPriceView, 0, 0);
            LayoutUtil.measure(mNameView, width, nameHeight);
            LayoutUtil.measure(mHeatValue, width, heatHeight);

            this.setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

            int x;
            int y;

            // Stacks the children from the top at 8dp: the icon, then the price right under it,
            // then the name under the price, then the heat 16dp below that.
            y = padding / 2;
            x = (itemWidth - iconSize) / 2;
            LayoutUtil.layout(mIcon, x, y);

            // The price view is centred using its own measured width, because it is measured to
            // its content and not to the cell width.
            x = (itemWidth - mPriceView.getMeasuredWidth()) / 2;
            y = y + iconSize;
            LayoutUtil.layout(mPriceView, x, y);

            x = 0;
            y = y + mPriceView.getMeasuredHeight();
            LayoutUtil.layout(mNameView, x, y);

            x = 0;
            y = y + nameHeight;
            LayoutUtil.layout(mHeatValue, x, y);
        }
    }

    /**
     * Adds a fixed gap before every item and after the last one along the scroll axis, plus the
     * cross-axis spacing on both sides.
     */
    class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int horizontalSpacing; // pixel
        private int verticalSpacing; // pixel

        public SpacingItemDecoration(int horizontalSpacing, int verticalSpacing) {
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            // Any layout manager that is not a LinearLayoutManager makes this cast throw
            // ClassCastException.
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            if (layoutManager.getOrientation() == LinearLayoutManager.VERTICAL) {

                // Only the last item gets a trailing gap. Each item already has a leading gap, so
                // the ends match the gaps between items.
                if (parent.getChildAdapterPosition(view) == layoutManager.getItemCount() - 1) {
                    outRect.bottom = verticalSpacing;
                }

                outRect.top = verticalSpacing;
                outRect.left = horizontalSpacing;
                outRect.right = horizontalSpacing;
            } else {

                // Same rule for horizontal lists: with 8dp spacing, every cell starts 8dp after
                // its neighbour, and the last one keeps 8dp before the end.
                if (parent.getChildAdapterPosition(view) == layoutManager.getItemCount() - 1) {
                    outRect.right = horizontalSpacing;
                }

                outRect.top = verticalSpacing;
                outRect.left = horizontalSpacing;
                outRect.bottom = verticalSpacing;
            }

        }
    }

}
