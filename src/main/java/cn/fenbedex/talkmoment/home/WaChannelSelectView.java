/*
 * Shows a bar of chat-bot avatars in a horizontal scroll view, with a setting area and icon at its
 * right end, a background behind it and a thin divider below. setSelectedChatroom fetches the
 * chosen room's bots asynchronously. The callback replaces the shared bots list and has
 * AvatarPanel rebuild its image views, skipping the current user's own bot and muted bots. Avatar
 * taps, and room choices from the inner ChoicePanel grid, both go to the one
 * ChannelSelectListener. ChoicePanel reads its rows from the same chatRooms list that
 * removeChatRoom edits, so a removal shows once the adapter is notified.
 */
package cn.fenbedex.talkmoment.home;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.chatroom.ChatBot;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomManager;
import cn.fenbedex.talkmoment.chat.chatroom.RoomInfo;
import cn.fenbedex.talkmoment.chat.chatroom.WaChatRoomChoiceItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;
import java.util.List;

import unnamed.CircleTransform;
import unnamed.HttpClient;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.RequestOptions;
import unnamed.UserManager;

public class WaChannelSelectView extends ViewGroup {

    private AvatarPanel avatarPanel;
    private HorizontalScrollView scrollView;
    private ImageView settingIcon;
    private int spacing;
    private int contentHeight;
    private View backgroundView;
    private View dividerView;
    /**
     * When true, the scroll view spans the full width; otherwise it stops short of the setting
     * icon.
     */
    private boolean widthIsLM;
    private View settingView;
    private List<RoomInfo> chatRooms;
    private ArrayList<ChatBot> bots;
    private String selectedRoomName;

    public void setWidthIsLM(boolean widthIsLM) {
        this.widthIsLM = widthIsLM;
    }

    /**
     * Shows or hides the setting icon, the setting view and the divider together.
     */
    public void setSettingViewVis(int vis) {
        settingIcon.setVisibility(vis);
        dividerView.setVisibility(vis);
        settingView.setVisibility(vis);
    }

    public void setBgColor(@ColorRes int colorId) {
        backgroundView.setBackgroundColor(getResources().getColor(colorId));
    }

    public interface ChannelSelectListener {
        void onChatRoomSelected(RoomInfo roomInfo);

        void onAvatarClicked(ChatBot userInfo);
    }

    private ChannelSelectListener listener;

    /**
     * The callback ignores its exception argument and always rebuilds the avatars from the list it
     * receives.
     */
    private void loadBots() {
        DebugLog.log("jdoe:initBots");
        ChatRoomManager.getInstance().getBots(
                selectedRoomName,
                new ResultCallback<List<ChatBot>>() {
                    @Override
                    public void onResult(Exception e, List<ChatBot> chatBots) {
                        // Clearing first means the list is replaced rather than added to, so the
                        // avatars match only the latest room's bots.
                        bots.clear();
                        bots.addAll(chatBots);
                        DebugLog.log("jdoe:mbots" + bots);
                        avatarPanel.updateAvatars();
                    }
                }
        );
    }

    public void setSelectedChatroom(String name) {
        selectedRoomName = name;
        loadBots();
    }

    public void removeChatRoom(RoomInfo room) {
        chatRooms.remove(room);
    }


    public void setChannelSelectedListener(ChannelSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example at 360dp wide with widthIsLM false: 360 - 12 - 48 = 300dp for the scroll view.
        int scrollViewWidth = widthIsLM ? width : width - spacing - ViewLayoutUtils.dpToPx(getContext(), 48);
        ViewLayoutUtils.measureExactly(scrollView, scrollViewWidth, contentHeight);
        ViewLayoutUtils.measureExactly(settingIcon, ViewLayoutUtils.dpToPx(getContext(), 36), ViewLayoutUtils.dpToPx(getContext(), 36));
        ViewLayoutUtils.measureExactly(settingView, ViewLayoutUtils.dpToPx(getContext(), 36), contentHeight);
        // The background is 40 + 2*12 = 64dp tall; with the 2dp divider the whole view is 66dp.
        int bgHeight = contentHeight + spacing * 2;
        ViewLayoutUtils.measureExactly(backgroundView, width, bgHeight);
        int dividerHeight = ViewLayoutUtils.dpToPx(getContext(), 2);
        ViewLayoutUtils.measureExactly(dividerView, width, dividerHeight);
        setMeasuredDimension(width, bgHeight + dividerHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = spacing;
        ViewLayoutUtils.layoutAt(scrollView, 0, top);
        // The setting view covers the last 36dp of the scroll view, which is 264..300dp in the
        // 360dp example.
        int left = 0 + scrollView.getMeasuredWidth() - settingView.getMeasuredWidth();
        ViewLayoutUtils.layoutAt(settingView, left, top);
        // The icon is right-aligned with a spacing margin (312..348dp at 360dp) and vertically
        // centred on the scroll view.
        int left1 = getMeasuredWidth() - spacing - settingIcon.getMeasuredWidth();
        ViewLayoutUtils.layoutAt(settingIcon, left1, top + (scrollView.getMeasuredHeight() - settingIcon.getMeasuredHeight()) / 2);
        ViewLayoutUtils.layoutAt(backgroundView, 0, 0);
        // The divider fills the 2dp below the 64dp background.
        ViewLayoutUtils.layoutAt(dividerView, 0, getMeasuredHeight() - dividerView.getMeasuredHeight());
    }

    public WaChannelSelectView(Context context) {
        super(context);
        spacing = ViewLayoutUtils.dpToPx(context, 12);
        contentHeight = ViewLayoutUtils.dpToPx(context, 40);
        chatRooms = new ArrayList<>();
        bots = new ArrayList<>();

        // Added first, so it draws behind the scroll view, the setting view and the icon.
        backgroundView = new View(context);
        addView(backgroundView);
        // AvatarPanel keeps this view as its owner so it can read bots, spacing and the listener.
        avatarPanel = new AvatarPanel(this);
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.addView(avatarPanel);
        addView(scrollView);
        settingView = new View(context);
        addView(settingView);
        settingIcon = new ImageView(context);
        addView(settingIcon);
        dividerView = new View(context);
        dividerView.setBackgroundColor(0xFFE5E5E5);
        addView(dividerView);
    }


    public class ChoicePanel extends WaRecycleView<RoomInfo> {

        /**
         * Row height in dp, converted to pixels once in the constructor.
         */
        private static final int ITEM_HEIGHT = 57;
        private int mItemHeight;
        private int mItemWidth;

        public ChoicePanel(Context context) {
            super(context);
            mItemHeight = ViewLayoutUtils.dpToPx(context, ITEM_HEIGHT);
        }


        @Override
        protected WaBaseRecycleItem<RoomInfo> getItemView(ViewGroup parent, int viewType) {


            final WaChatRoomChoiceItem item = new WaChatRoomChoiceItem(parent.getContext());
            // Each item gets its own listener, which captures that item so a click marks that
            // exact view as selected.
            item.setOnDelOfficialChatRoomListener(new WaChatRoomChoiceItem.ChoiceItemListener() {
                @Override
                public void onDelete(final RoomInfo room) {
                    ChatRoomController.getInstance().deleteChatRoom(room.getName(), new HttpClient.ResponseCallback() {
                        @Override
                        public void onResponse(Exception e, String s) {
                            // Counts as success only with no exception and a non-empty response
                            // body. Only then is the room dropped from the list and the grid.
                            if (e == null && !TextUtils.isEmpty(s)) {
                                AppController.getInstance().showToast("删除" + room.getId() + "成功");
                                // removeChatRoom edits the chatRooms list that getModelList
                                // returns, so notifying the adapter redraws the grid without the
                                // room.
                                removeChatRoom(room);
                                getAdapter().notifyDataSetChanged();
                            } else {
                                AppController.getInstance().showToast("删除" + room.getName() + "失败");
                            }
                        }
                    });
                }

                @Override
                public void onItemClick(RoomInfo room) {
                    // Marks only this item and does not clear the others; select(name) is what
                    // clears the rest.
                    item.setSelected(true);
                    if (listener != null) {
                        // Forwards the room only when a listener is set; with none, the item still
                        // shows as selected.
                        listener.onChatRoomSelected(room);
                    }
                }
            });
            return item;
        }

        @Override
        protected List<RoomInfo> getModelList() {
            // Returns the outer view's live list rather than a copy, so changes made through
            // removeChatRoom reach this panel.
            return chatRooms;
        }


        public void unselectAll() {
            for (int i = 0; i < getChildCount() - 1; i++) {
                WaChatRoomChoiceItem item = (WaChatRoomChoiceItem) getChildAt(i);
                item.setSelected(false);
            }
        }

        public void select(String name) {
            for (int i = 0; i < getChildCount() - 1; i++) {
                WaChatRoomChoiceItem item = (WaChatRoomChoiceItem) getChildAt(i);
                // Each child's tag must be a RoomInfo; a tag of any other type fails this cast.
                if (((RoomInfo) item.getTag()).getName().equals(name)) {
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }
            }
        }

        public void editAll() {
            for (int i = 0; i < getChildCount() - 1; i++) {
                WaChatRoomChoiceItem item = (WaChatRoomChoiceItem) getChildAt(i);
                item.showDelBtn();
            }
        }

        public void unEditAll() {
            for (int i = 0; i < getChildCount() - 1; i++) {
                WaChatRoomChoiceItem item = (WaChatRoomChoiceItem) getChildAt(i);
                item.hideDelBtn();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Three equal columns: each child is measured exactly at width/3 by the 57dp item
            // height.
            mItemWidth = width / 3;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewLayoutUtils.measureExactly(child, mItemWidth, mItemHeight);
            }
            // Example: 7 children give ceil(7/3) = 3 rows, so 3*57 + 2*6 = 183dp. With no children
            // the formula gives -6dp, so the max keeps the height at one row.
            int rowCount = (int) Math.ceil(getChildCount() / 3f);
            int h = mItemHeight * rowCount + (rowCount - 1) * (spacing / 2);
            DebugLog.logWithTag("asmith", "WaChannelSelectView onMeasure height=" + h + ";rowNum=" + getChildCount());
            setMeasuredDimension(width, Math.max(h, mItemHeight));
        }


    }


    public class AvatarPanel extends ViewGroup {

        private ArrayList<ImageView> avatarViews;
        private int avatarSize;
        private int avatarSpacing;

        /**
         * Outer view whose bots, spacing and listener this panel reads.
         */
        WaChannelSelectView owner;

        public void updateAvatars() {
            DebugLog.log("jdoe:update:");
            // Only avatar ImageViews are ever added here, so removing the tracked views empties
            // the panel before it is rebuilt.
            for (ImageView iv : avatarViews) {
                removeView(iv);
            }
            avatarViews.clear();
            for (final ChatBot bot : owner.bots) {
                // Skip the bot matching the current user and muted bots
                if (UserManager.getInstance().getToken().equals(bot.getName())) {
                    continue;
                }
                if (bot.isMute()) {
                    continue;
                }
                ImageView imageView = new ImageView(getContext());
                // One child is added per shown bot, so getChildCount matches the size of
                // avatarViews from here on.
                addView(imageView);
                DebugLog.log("jdoe:childcount:" + getChildCount());

                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (owner.listener != null) {
                            // The bot is captured as final, so each image reports its own bot.
                            owner.listener.onAvatarClicked(bot);
                        }
                    }
                });
                avatarViews.add(imageView);
                DebugLog.log("jdoe: add avatar");
                loadAvatar(bot.getAvatar(), imageView);
            }

            // Measured and laid out at once with a 36dp height, so new avatars are placed without
            // waiting for the next layout pass.
            measureAvatars(owner.getMeasuredWidth() - ViewLayoutUtils.dpToPx(getContext(), 32), ViewLayoutUtils.dpToPx(getContext(), 36));
            layoutAvatars();
        }

        private void loadAvatar(String url, ImageView imageView) {
            // The default JPEG avatar is swapped for a PNG version
            if (url.endsWith("default_avatar.jpeg")) {
                url = "http://image.example/avatar/avatardefault_avatar.png";
            }
            // Each avatar is cropped to a circle of avatarSize pixels.
            ImageLoader.with(getContext()).loadUrl(url)
                    .apply(new RequestOptions()
                            .cacheStrategy(ImageOptions.DEFAULT)
                            .transform(new CircleTransform(WaApplication.appContext, avatarSize))).into(imageView);
        }


        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Cancels each avatar's pending load when the panel leaves the window.
            for (ImageView iv : new ArrayList<>(avatarViews)) {
                ImageRequestManager.clear(iv);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureAvatars(widthMeasureSpec, heightMeasureSpec);
        }

        private void measureAvatars(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewLayoutUtils.measureExactly(child, avatarSize, avatarSize);
            }
            // The width grows with the avatar count so the scroll view can scroll: 3 avatars give
            // (36+8)*3 + 2*12 = 156dp. The height follows the given spec.
            setMeasuredDimension((avatarSize + avatarSpacing) * getChildCount() + owner.spacing * 2, height);
        }


        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            layoutAvatars();
        }

        private void layoutAvatars() {
            int left = owner.spacing;
            // In the 40dp bar, each 36dp avatar gets a 2dp top offset; left starts at 12dp and
            // steps by 44dp.
            int top = (getMeasuredHeight() - avatarSize) / 2;
            for (int i = 0; i < getChildCount(); i++) {
                View childView = getChildAt(i);
                ViewLayoutUtils.layoutAt(childView, left, top);
                left += avatarSize + avatarSpacing;
            }
        }

        protected AvatarPanel(WaChannelSelectView owner) {
            super(owner.getContext());
            this.owner = owner;
            avatarViews = new ArrayList<>();
            avatarSize = ViewLayoutUtils.dpToPx(owner.getContext(), 36);
            avatarSpacing = ViewLayoutUtils.dpToPx(owner.getContext(), 8);
        }

    }
}
