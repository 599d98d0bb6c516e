/*
 * A single shared instance holds the state of the chat room screen that is currently open. That
 * state is the panel, scroll state and input callback handed over by setMultiChatPanel, the room,
 * a loading counter and a pause flag. Most methods forward to those views only once they are set,
 * so calls made before setup or after reset do nothing. pushLoading and popLoading must be paired
 * before the chat shows again. reset drops the observers, the cache and the view references. The
 * class also sends the request that deletes a named room.
 */
package cn.fenbedex.talkmoment.chat.chatroom;

import android.text.TextUtils;
import android.view.View;

import cn.fenbedex.corelib.core.Logger;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.ChatInputCallback;
import cn.fenbedex.talkmoment.chat.ChatRoomView;
import cn.fenbedex.talkmoment.chat.ChatScrollState;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.chat.list.ItemCache;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatRequest;
import unnamed.HttpClient;
import unnamed.Setting;
import unnamed.UpdateObservable;
import unnamed.UserManager;

public class ChatRoomController {

    /**
     * These are stored preferences; the key string identifies the value already saved on the
     * device, and the last argument is the default.
     */
    private Setting speedSetting = new Setting(ValueType.INTEGER, "chat_speed_0914", 0);
    private Setting introRecommendId = new Setting(ValueType.STRING, "intro_recom_id", "2111");
    public Setting firstLoadSetting = new Setting(ValueType.BOOLEAN, "is_first_load", true);

    /**
     * Number of pushLoading calls not yet matched by popLoading; the chat view is kept hidden
     * while this is above zero.
     */
    private int loadingCount;
    private ChatInputCallback chatPanel;
    private ChatScrollState chatView;
    public CardModel chatList;
    private String roomId = "";
    private String roomType = "";
    private String roomOwner = "";
    private String roomPassword = "";
    private String roomSource = "";
    private int listWidth = -1;
    private int listHeight = -1;
    private boolean chatEnabled = false;
    private boolean initialized = false;
    private boolean paused = false;
    private UpdateObservable changeObservable = new UpdateObservable();
    private ChatRequest currentRequest = null;
    private ItemCache itemCache = new ItemCache();
    private ChatRoomView multiChatPanel;
    private RoomInfo roomInfo;
    private String currentRoomName;

    /**
     * The holder class delays building the instance until getInstance first runs. JVM class
     * initialisation makes that creation happen once, even across threads.
     */
    private static final class InstanceHolder {

        static final ChatRoomController instance = new ChatRoomController();
    }

    public static ChatRoomController getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Removes every observer of changeObservable, empties the item cache and releases the panel.
     * It then nulls the view references, so setChatEnabled, pushLoading, showBot and the like do
     * nothing until setMultiChatPanel runs again. The room, the paused flag and the list size are
     * kept.
     */
    public void reset() {
        changeObservable.deleteObservers();

        itemCache.reset();
        if (multiChatPanel != null) {
            multiChatPanel.release();
        }

        multiChatPanel = null;
        loadingCount = 0;
        chatPanel = null;
        chatView = null;
        chatList = null;
    }

    public ChatScrollState getChatView() {
        return chatView;
    }

    /**
     * The chat room screen once built: its panel, the scroll state its dispatcher hears, the list
     * that sends what the user writes, and its room.
     */
    public void setMultiChatPanel(ChatRoomView panel, ChatScrollState view, ChatInputCallback input, RoomInfo room) {
        multiChatPanel = panel;
        chatView = view;
        chatPanel = input;
        roomInfo = room;
    }

    /** The chosen pace of the bots' talk, an index of ChatDispatcher.WAIT_DELAYS. */
    public int getSpeed() {
        return speedSetting.getInt();
    }

    public ChatRoomView getMultiChatPanel() {
        return multiChatPanel;
    }

    /**
     * Has an effect only once a scroll state is set; the flag becomes that view's activity-resumed
     * state.
     */
    public void setChatEnabled(boolean enabled) {
        if (chatView == null) return;
        chatView.setActivityResumed(enabled);
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Counts even when no view is set, so a later popLoading still balances it.
     */
    public void pushLoading() {
        loadingCount++;
        if (chatView == null) return;
        chatView.setHiddenByCard(true);
    }

    public void setCurrentRoomName(String name) {
        currentRoomName = name;
    }

    public String getCurrentRoomName() {
        return currentRoomName;
    }

    /**
     * The count never drops below zero. For example, two pushes then one pop leave it at 1 with
     * the chat still hidden; the second pop reaches 0 and shows it.
     */
    public void popLoading() {
        if (loadingCount > 0) loadingCount--;
        if (chatView == null) return;
        if (loadingCount == 0) chatView.setHiddenByCard(false);
    }

    /**
     * Does nothing while paused; otherwise it refreshes the scroll state and asks the panel for
     * its multi-chat view.
     */
    public void refresh() {
        if(isPaused())
            return;
        if (chatView != null)
            chatView.refresh();
        if (multiChatPanel != null)
            multiChatPanel.getMultiChatView();
    }

    public int getLoadingCount() {
        return loadingCount;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public void deleteChatRoom(String roomName, HttpClient.ResponseCallback callback) {
        // The room named mixture is refused locally with a toast saying the mixture channel cannot
        // be deleted, and no request is sent.
        if(!TextUtils.isEmpty(roomName) && "mixture".equals(roomName)) {
            AppController.getInstance().showToast("大杂烩频道不能删除");
            return;
        }

        // The body is {uid, name}, and the reply or network error goes straight to the caller's
        // callback. A JSON error only prints its stack, and the callback is then never called.
        try {
            JSONObject json = new JSONObject();
            json.put("uid", UserManager.getInstance().getUid());
            json.put("name", roomName);

            Logger.log("addChatRoom request data=" + json.toString());
            HttpClient.request("http://botmanager.api.backend.example/chatroom/official/del", json.toString(), 3, callback, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the room's id rather than its display name, and an empty string before any room is
     * set.
     */
    public String getRoomName() {
        if (roomInfo == null) {
            return "";
        }
        return roomInfo.getId();
    }

    public void setListSize(int w, int h) {
        listWidth = w;
        listHeight = h;
    }

    public int getListWidth() {
        return listWidth;
    }

    public int getListHeight() {
        return listHeight;
    }

    public View getChatRootView() {
        return multiChatPanel;
    }

    /**
     * False while no panel is set; otherwise it uses View.isShown, which also requires every
     * ancestor to be visible.
     */
    public boolean isMultiChatShowing() {
        if (multiChatPanel == null) return false;
        return multiChatPanel.isShown();
    }

    public void onVisibilityChanged(boolean visibility) {
    }

    /**
     * Passes the time to each observer of changeObservable; reset removes them all.
     */
    public void setLastUpdate(long time) {
        changeObservable.notifyUpdate(time);
    }

    public boolean canSwitch() {
        return true;
    }

    public ChatInputCallback getChatPanel() {
        return chatPanel;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Ignored until a panel is set.
     */
    public void showBot(ChatBot bot) {
        if (multiChatPanel == null) return;
        multiChatPanel.getMultiChatView().showRoomState(bot);
    }
}
