/*
 * Builds a room screen from a background image and a ChatListContainer, and links the list to a
 * ChatDispatcher through a ChatScrollState whose callback is that dispatcher. All three and the
 * room are then registered with ChatRoomController. The background is sized on the first layout
 * only, and reloaded from ChatRoomManager by loadBackground. After release, chatController and
 * multiChatView are null, so the methods that use the list throw NullPointerException.
 */
package cn.fenbedex.talkmoment.chat;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.talkmoment.chat.bar.ChatBarLayout;
import cn.fenbedex.talkmoment.chat.bar.ChatBarLayout2;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomManager;
import cn.fenbedex.talkmoment.chat.chatroom.RoomInfo;
import cn.fenbedex.talkmoment.chat.list.ChatListContainer;
import cn.fenbedex.talkmoment.framework.media.MediaManager;

import unnamed.ImageLoader;
import unnamed.ImageRequestManager;

public class ChatRoomView extends FrameLayout {
    private ImageView backgroundImg;
    private ChatScrollState chatRoomDataSource;
    private ChatDispatcher chatController;
    private ChatListContainer multiChatView;

    private boolean laidOut;

    public void release() {
        MediaManager.getInstance().stopAll();
        chatRoomDataSource.setFocus(false, true);
        chatController.release();
        chatController = null;
        multiChatView = null;
    }

    public void setEnableListViewQueryHistory(boolean enable) {
        multiChatView.setEnableListViewQueryHistory(enable);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only the first layout pass counts; later size changes neither resize the background nor
        // update the list size.
        if (laidOut) {
            return;
        }

        LayoutParams params = new LayoutParams(getMeasuredWidth(), getMeasuredHeight());
        // Height is passed before width.
        ChatRoomController.getInstance().setListSize(getMeasuredHeight(), getMeasuredWidth());
        backgroundImg.setLayoutParams(params);
        backgroundImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

        laidOut = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clears the background image request once the view leaves the window.
        ImageRequestManager.clear(backgroundImg);
    }

    public void loadBackground() {
        String roomImg = ChatRoomManager.getInstance().getBackground();

        // A null or empty background hides the image view instead of loading.
        if (roomImg == null || "".equals(roomImg)) {
            backgroundImg.setVisibility(GONE);
        } else {
            backgroundImg.setVisibility(VISIBLE);
            ImageLoader.with(getContext()).load(roomImg).into(backgroundImg);
        }
    }

    public ImageView getBackgroundImg() {
        return backgroundImg;
    }

    public ChatListContainer getMultiChatView() {
        return multiChatView;
    }

    public ChatBarLayout2 getTopicBottomBar() {
        return getMultiChatView().getTopicBottomBar();
    }

    public ChatBarLayout getBottomBar() {
        return getMultiChatView().getBottomBar();
    }

    public boolean isListViewEmpty() {
        return multiChatView.getRecycleAdapter().isEmpty();
    }

    public void setIsAuto(boolean isAuto){
        multiChatView.setIsAuto(isAuto);
    }

    /**
     * The room of bots: its background, its list with the bars, and the dispatcher between the
     * list and the bots, in the room last chosen (the default one at first).
     */
    public ChatRoomView(Context context) {
        super(context);
        backgroundImg = new ImageView(context);
        addView(backgroundImg);

        String name = ChatRoomManager.getInstance().getDefaultName();
        // The default room uses its name as both its id and its name.
        RoomInfo room = new RoomInfo(name, name);
        chatRoomDataSource = new ChatScrollState();
        multiChatView = new ChatListContainer(context);
        multiChatView.setActionInterface(chatRoomDataSource);
        multiChatView.setChatBarInterface(null);
        addView(multiChatView);
        chatController = new ChatDispatcher(multiChatView, room);
        // Scroll events of the list thereby reach the dispatcher, which pauses and resumes
        // replies.
        chatRoomDataSource.callback = chatController;
        ChatRoomController.getInstance().setMultiChatPanel(this, chatRoomDataSource, multiChatView, room);

        getBottomBar().channelSelectView.setSelectedChatroom(name);
        loadBackground();
    }
}
