/*
 * Loads the chat bots of each room from the backend, caches them, and keeps a few chat background
 * preferences. getBots answers from the per-room cache when it can. Otherwise it calls
 * requestBots, which posts the user and room, parses the reply into ChatBot objects, stores them
 * per room and by bot name, then calls back. parseResponse turns network errors and non-zero
 * err_no replies into a log line, an optional toast and a null result, and no callback follows.
 * The singleton uses double-checked locking and can be dropped with release.
 */
package cn.fenbedex.talkmoment.chat.chatroom;

import android.util.Log;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.corelib.core.utils.StringUtils;
import cn.fenbedex.talkmoment.AppBase;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.framework.share.ShareManager;
import cn.fenbedex.talkmoment.framework.yang.json.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.LogUtils;
import unnamed.Setting;
import unnamed.UserManager;

public class ChatRoomManager {

    /**
     * Declared volatile so that a thread seeing a non-null instance also sees it fully built,
     * which the double-checked locking in getInstance depends on.
     */
    private static volatile ChatRoomManager instance;

    private List<RoomInfo> chatRoomItems = null;

    /**
     * Bot lists keyed by room name. An entry is written only after a successful load, so a failed
     * request leaves the room to be fetched again on the next getBots.
     */
    private Map<String, List<ChatBot>> roomBots = null;
    private List<ChatBot> botList = null;

    /**
     * Every loaded bot keyed by its name across all rooms; a bot loaded again, in any room,
     * replaces the earlier object under that name.
     */
    private Map<String, ChatBot> botMap;

    private Setting backgroundSetting;
    private Setting defaultNameSetting;
    private Setting grayBackgroundSetting;
    private boolean chatBackgroundGray;


    public static ChatRoomManager getInstance() {
        if (instance == null) {
            synchronized (ChatRoomManager.class) {
                if (instance == null) {
                    instance = new ChatRoomManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only drops the shared reference. The next getInstance builds a new manager with empty caches
     * and re-read settings, while callers still holding the old one keep using it.
     */
    public void release() {
        instance = null;
    }

    private ChatRoomManager() {
        roomBots = new HashMap();

        botMap = new HashMap<>();

        backgroundSetting = new Setting(ValueType.STRING, "chatroom_background", "");
        defaultNameSetting = new Setting(ValueType.STRING, "default_chatroom_name", "mixture");
        grayBackgroundSetting = new Setting(ValueType.BOOLEAN, "is_chat_bg_gray", false);

        // Read once here; after that, isChatBackgroundGray answers from this field rather than the
        // setting.
        chatBackgroundGray = grayBackgroundSetting.getBoolean();
    }

    public String getDefaultName() {
        return defaultNameSetting.getString();
    }

    public String getBackground() {
        return backgroundSetting.getString();
    }

    public void setBackground(String background) {
        backgroundSetting.setValue(background);
    }

    public boolean isChatBackgroundGray() {
        return chatBackgroundGray;
    }

    /**
     * Stores the flag both in memory and in the preference. It then calls ShareManager.update when
     * the flag is true and ShareManager.reset when it is false.
     */
    public void setChatBackgroundGray(boolean gray) {
        chatBackgroundGray = gray;
        grayBackgroundSetting.setValue(gray);

        if (gray) {
            ShareManager.getInstance().update(null);
        } else {
            ShareManager.getInstance().reset();
        }
    }

    /**
     * When set, it is attached to each bot as that bot is parsed; bots parsed before it was set do
     * not get it.
     */
    private Observer observer;

    private void requestBots(final String name, final ResultCallback<List<ChatBot>> callback) {
        LogUtils.log("abc", "开始加载频道(name=" + name + ")内的机器人列表");
        try {
            JSONObject json = new JSONObject();
            json.put("uid", UserManager.getInstance().getUid());
            json.put("roomname", name);
            // The request body passes through AppBase.handle before it is turned into a string.
            AppBase.handle(json);
            HttpClient.post(
                    "https://chatbot.api.app.example/chatroom/chatbots/get",
                    json.toString(), -1, new HttpClient.ResponseCallback() {
                        @Override
                        public void onResponse(Exception e, String s) {
                            // A null result means the failure was already logged; the callback is
                            // not called.
                            JSONObject json = parseResponse(e, s, "加载频道(name=" + name + ")内的机器人列表");

                            if (json == null) return;

                            try {
                                JSONArray array = json.getJSONArray("result");

                                List<ChatBot> list = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    ChatBot chatBot = new ChatBot();

                                    chatBot.setName(jsonObject.getString("name"));
                                    chatBot.setNickname(jsonObject.getString("nickname"));
                                    chatBot.setAvatar(jsonObject.getString("avatar"));
                                    // name, nickname, avatar and a tags array are required, and
                                    // any missing one throws, so no bot from this reply is cached
                                    // or returned. likes, mute and like default to 0 and false.
                                    chatBot.setTags(JsonUtils.toStringArray(jsonObject.getJSONArray("tags")));
                                    chatBot.setLikes(jsonObject.optInt("likes"));
                                    chatBot.setMute(jsonObject.optBoolean("mute"));
                                    chatBot.setLike(jsonObject.optBoolean("like"));
                                    chatBot.setRoomName(name);

                                    if (observer != null) {
                                        chatBot.addObserver(observer);
                                    }

                                    list.add(chatBot);
                                    botMap.put(chatBot.getName(), chatBot);
                                }
                                LogUtils.log("abc", "用户" + UserManager.getInstance().getUid() + "频道(name=" + name + ")内的机器人数=" + list.size());
                                // Replaces any earlier list for this room; the callback receives
                                // the same list object that is cached.
                                roomBots.put(name, list);

                                if (callback != null) {
                                    callback.onResult(null, list);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 频道 roomName 内的机器人列表
     */
    public void getBots(String roomName, ResultCallback<List<ChatBot>> callback) {
        // A null room falls back to the controller's current room id.
        if (roomName == null) {
            roomName = ChatRoomController.getInstance().getRoomName();
            if (roomName == null) return;
        }

        String nickname = UserManager.getInstance().getNickname();
        // The user's own bot is named userbot_ followed by the user id. On a cache hit, its
        // nickname and avatar are refreshed from UserManager unless StringUtils.isEmpty reports
        // them empty.
        String uid = "userbot_" + UserManager.getInstance().getUserId();
        String avatar = UserManager.getInstance().getAvatarUrl();

        // On a hit, the callback runs at once on the calling thread and must not be null. On a
        // miss, it runs from the HTTP response callback, may be null, and the nickname refresh
        // above is not applied.
        if (roomBots.containsKey(roomName)) {
            for (ChatBot bot : roomBots.get(roomName)) {
                if (uid != null && uid.equals(bot.getName()) && !StringUtils.isEmpty(nickname, avatar)) {
                    bot.setNickname(nickname);
                    bot.setAvatar(avatar);
                }
            }
            callback.onResult(null, roomBots.get(roomName));
        } else {
            requestBots(roomName, callback);
        }
    }

    /**
     * Returns the parsed reply only when there is no exception and err_no is 0. Network and server
     * errors are logged, with a toast only while an activity exists. A reply that is not JSON, or
     * that lacks err_no, or lacks stack on an error, only prints a stack trace. Every one of these
     * cases returns null.
     */
    private JSONObject parseResponse(Exception e, String s, String task) {
        if (e != null) {
            Log.e("abc", "网络错误, " + task + "失败");
            if (AppController.getInstance().getActivity() != null)
                AppController.getInstance().showToast("网络可能不太好");
            return null;
        }

        try {
            JSONObject json = new JSONObject(s);

            if (json.getInt("err_no") != 0) {
                Log.e("abc", "服务器错误, " + task + "失败，stack=" + json.getJSONArray("stack").toString(2));
                if (AppController.getInstance().getActivity() != null)
                    AppController.getInstance().showToast("服务器开小差了");
                return null;
            }

            return json;
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return null;
    }

    public ChatBot getBot(String botId) {
        return botMap.get(botId);
    }

    public ChatBot findBotByNickname(String nickname) {
        // Scans every loaded bot; when nicknames repeat, which bot is returned depends on HashMap
        // order. The nickname must not be null.
        for (Map.Entry<String, ChatBot> entry : botMap.entrySet()) {
            if (nickname.equals(entry.getValue().getNickname())) return entry.getValue();
        }

        return null;
    }

}
