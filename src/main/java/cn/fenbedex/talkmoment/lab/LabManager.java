/*
 * Keeps one shared hub for the lab chat: it owns a single LabSocket, turns each socket "message"
 * payload into one WaLabChatModel per card, and hands them to the room last given to setLabModel.
 * Outgoing reports (events, state, register, app start and end) are built as JSON and sent through
 * the same socket, whose "enter" payload is replayed on reconnect. A locally sent message is held
 * in pendingMessages, keyed by its create time, from trackPending until onMessageAcked. That call
 * stores the server's message id and position on the model, saves it if it has a row, and posts a
 * state refresh. parseMessages and parseChatBundle share one payload layout and one per-card state
 * rule.
 */
package cn.fenbedex.talkmoment.lab;

import android.util.Pair;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.ChatCardInfo;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.ChatMessageParser;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.chat.list.ChatEvent;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventBus;
import unnamed.HttpClient;
import unnamed.LifecycleDispatcher;
import unnamed.Logger2;
import unnamed.Setting;
import unnamed.SocketClient;
import unnamed.StringUtils;
import unnamed.UserManager;

public class LabManager {
    /**
     * The nested holder is initialised by the JVM only when getInstance first reads INSTANCE, so
     * construction is lazy and runs once even if several threads call getInstance together.
     */
    private static final class Holder {
        static final LabManager INSTANCE = new LabManager();
    }

    private boolean initialized = false;
    /**
     * Persisted long under "lab_timestamp", default 0; in this class only saveTimestamp writes it.
     */
    private Setting timestampStore = new Setting(ValueType.LONG, "lab_timestamp", 0l);
    private final Setting rollingHidden = new Setting(ValueType.BOOLEAN, "rollingHiden", false);
    /**
     * The room that incoming socket messages are routed to; while null, messages are dropped and
     * reportState sends nothing.
     */
    private WaLabModel labModel;
    private LabSocket socket;
    /**
     * Keyed by the sent model's mCreateTime. The value pairs the model with its sequence id, where
     * -1 means no reply link is posted. A second trackPending with the same create time replaces
     * the first entry.
     */
    private Map<Long, Pair<WaLabChatModel, Long>> pendingMessages;

    /**
     * Building the socket here connects it on first use of the singleton. The "message" handler is
     * untracked, so LabSocket.onDestroy leaves it attached.
     */
    private LabManager() {
        socket = new LabSocket();
        pendingMessages = new HashMap<>();
        // A message of the room open on the lab screen goes to its model, which tells the screen.
        socket.addUntrackedListener("message", new EventBus.Listener() {
            @Override
            public void onEvent(Object... args) {
                // The payload may be a JSONObject or a JSON string; both parse helpers accept
                // either form.
                final Object in = args[0];
                // Reading labModel once means the check and the posted task use the same room even
                // if setLabModel runs in between.
                final WaLabModel room = labModel;
                // A payload whose room differs from the open room is ignored. An unparsable
                // payload yields "", and a null mId never matches because equals(null) is false.
                if (room == null || !parseRoomId(in).equals(room.mId)) {
                    return;
                }
                // Parsing and delivery happen in a task posted through AppController, not inside
                // the socket callback.
                AppController.getInstance().post(new DelayedTask() {
                    @Override
                    public void execute() {
                        room.onMessage(parseMessages(in));
                    }
                });
            }
        });
    }

    public static LabManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Builds one chat model per card of a single payload and returns them sorted by create time.
     * The argument must be a JSONObject or a String, since any other type fails the cast. Only
     * JSONException is caught, and an unparsable payload gives an empty list.
     */
    public static ArrayList<WaLabChatModel> parseMessages(Object obj) {
        ArrayList<WaLabChatModel> result = new ArrayList<>();
        JSONObject msgData = null;
        if (obj instanceof JSONObject) {
            msgData = (JSONObject) obj;
        } else {
            try {
                msgData = new JSONObject((String) obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (msgData == null) {
            return result;
        }

        logDebug("kai +++ lab message " + msgData.toString());
        String room_id = msgData.optString("room");
        long messageId = msgData.optLong("msg_id");
        long likes = msgData.optLong("likes");
        boolean liked = msgData.optBoolean("like");

        // "content" may be a nested object or a string holding JSON. If the string is empty or
        // fails to parse, jsonObject stays null and the result stays empty.
        JSONObject jsonObject = msgData.optJSONObject("content");
        if (jsonObject == null) {
            String content = msgData.optString("content");
            if (StringUtils.isNotEmpty(content)) {
                try {
                    jsonObject = new JSONObject(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (jsonObject != null) {
            String content = jsonObject.optString("data", "");
            String from = jsonObject.optString("from");
            String to = jsonObject.optString("");
            long legoId = jsonObject.optLong("lego_id");
            long brickId = jsonObject.optLong("brick_id");
            long commonId = jsonObject.optLong("comment_id");
            // When "created_at" is absent, the current clock stands in, so every card of the
            // payload shares one time.
            long createTime = msgData.optLong("created_at", System.currentTimeMillis());
            ArrayList<ChatCardInfo> cardInfos = ChatMessageParser.parseMessages(content, from);
            if (!cardInfos.isEmpty()) {
                // Only the first card is wrapped with the sender, so a multi-card message shows
                // its sender once.
                ChatCardInfo firstData = cardInfos.get(0);
                firstData.value = ChatMessageParser.wrapWithSender(firstData.value, from);
            }
            long uid = UserManager.getInstance().getUserId();

            for (int i = 0; i < cardInfos.size(); i++) {
                ChatCardInfo card = cardInfos.get(i);
                WaLabChatModel waLabChatModel = new WaLabChatModel(card);
                waLabChatModel.mRoom = room_id;
                waLabChatModel.mFrom = from;
                waLabChatModel.mTo = to;
                waLabChatModel.mCreateTime = createTime;
                waLabChatModel.mMessageId = messageId;

                WaBasicCardStateModel stateModel = new WaBasicCardStateModel();
                // A message sent as "userbot_" plus the signed-in user id is the user's own and is
                // aligned right. For uid 42 that is "userbot_42".
                if (from.equals("userbot_" + uid)) {
                    stateModel.setGravityRight(true);
                }
                stateModel.setBrickId(brickId);
                stateModel.setLegoId(legoId);
                stateModel.setCommonId(commonId);

                // Only the last card becomes the theme card, and only when a lego id is set and
                // the comment id is zero. For three cards with legoId 7 and commonId 0, only index
                // 2 is marked.
                if (legoId != 0 && commonId == 0 && i == cardInfos.size() - 1) {
                    stateModel.mIsTheme = true;
                }

                stateModel.setLikeNum(likes);
                stateModel.setLiked(liked);
                stateModel.setMsgId(messageId);
                // The state is stored on the model in its serialized string form; the state object
                // itself is not kept.
                waLabChatModel.mState = stateModel.toString();

                result.add(waLabChatModel);
            }


        }

        // Collections.sort is stable, so the cards of one payload, which share a create time, keep
        // their parse order.
        sortByCreateTime(result);
        return result;
    }

    /**
     * Same payload layout as parseMessages, but it yields one ChatMessage holding all cards plus
     * its time, score and liked flag. Unparsable input returns null rather than an empty result. A
     * payload without usable content returns a message with an empty card list and no time or
     * score set.
     */
    public static ChatMessage parseChatBundle(Object obj) {
        ChatMessage result = new ChatMessage();
        ArrayList<ChatCard> allCards = new ArrayList<>();

        JSONObject msgData = null;
        if (obj instanceof JSONObject) {
            msgData = (JSONObject) obj;
        } else {
            try {
                msgData = new JSONObject((String) obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (msgData == null) {
            return null;
        }


        String room_id = msgData.optString("room");
        long messageId = msgData.optLong("msg_id");
        long rootMessageId = msgData.optLong("root_msg_id");
        // org.json's optDouble gives NaN when "position" is missing, and that NaN becomes the
        // score.
        double position = msgData.optDouble("position");
        long likes = msgData.optLong("likes");
        boolean liked = msgData.optBoolean("like");

        JSONObject jsonObject = msgData.optJSONObject("content");
        if (jsonObject == null) {
            String content = msgData.optString("content");
            if (StringUtils.isNotEmpty(content)) {
                try {
                    jsonObject = new JSONObject(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        // Card 列表
        if (jsonObject != null) {
            String content = jsonObject.optString("data", "");
            String from = jsonObject.optString("from");
            String to = jsonObject.optString("");
            long legoId = jsonObject.optLong("lego_id");
            long brickId = jsonObject.optLong("brick_id");
            // -1 marks "no referrer". Any "refer_msg_id" in the payload sets liked on the message
            // and right gravity on every card.
            long referrerMessageId = msgData.optLong("refer_msg_id", -1);
            long commonId = jsonObject.optLong("comment_id");
            long createTime = msgData.optLong("created_at", System.currentTimeMillis());

            result.time = createTime;
            result.score = position;

            if (referrerMessageId != -1) {
                result.liked = true;
            }

            ArrayList<ChatCardInfo> cardInfos = ChatMessageParser.parseMessages(content, from);
            if (!cardInfos.isEmpty()) {
                ChatCardInfo firstData = cardInfos.get(0);
                firstData.value = ChatMessageParser.wrapWithSender(firstData.value, from);
            }
            long uid = UserManager.getInstance().getUserId();

            for (int i = 0; i < cardInfos.size(); i++) {
                ChatCardInfo card = cardInfos.get(i);
                WaLabChatModel waLabChatModel = new WaLabChatModel(card);
                waLabChatModel.mRoom = room_id;
                waLabChatModel.mFrom = from;
                waLabChatModel.mTo = to;
                waLabChatModel.mCreateTime = createTime;
                waLabChatModel.mMessageId = messageId;

                WaBasicCardStateModel stateModel = new WaBasicCardStateModel();
                if (from.equals("userbot_" + uid)) {
                    stateModel.setGravityRight(true);
                }
                stateModel.setBrickId(brickId);
                stateModel.setLegoId(legoId);
                stateModel.setCommonId(commonId);

                if (legoId != 0 && commonId == 0 && i == cardInfos.size() - 1) {
                    stateModel.mIsTheme = true;
                }

                stateModel.setLikeNum(likes);
                stateModel.setLiked(liked);
                stateModel.setMsgId(messageId);

                // Each card's extra data carries its own message id and position under the same
                // keys onMessageAcked writes, so parsed and acknowledged messages look alike.
                JSONObject extra = new JSONObject();
                try {
                    extra.put("refer_msg_id", messageId);

                    if (referrerMessageId != -1) {
                        stateModel.setGravityRight(true);
                    }
                    extra.put("refer_position", position);
                    stateModel.setExtraData(extra.toString());
                } catch (JSONException e) {
                }

                waLabChatModel.mState = stateModel.toString();

                allCards.add(waLabChatModel);
            }
        }

        result.cards = allCards;
        return result;
    }

    /**
     * Returns "" when the payload cannot be parsed, and optString also gives "" when "room" is
     * absent.
     */
    public static String parseRoomId(Object obj) {
        JSONObject msgData = null;
        if (obj instanceof JSONObject) {
            msgData = (JSONObject) obj;
        } else {
            try {
                msgData = new JSONObject((String) obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (msgData == null) {
            return "";
        }
        return msgData.optString("room");
    }

    /**
     * Passing null stops routing of incoming messages and turns reportState into a no-op.
     */
    public void setLabModel(WaLabModel labModel) {
        this.labModel = labModel;
    }

    /**
     * Sends no opponent, message id 0 and no title, so none of those optional keys appears in the
     * payload.
     */
    public void reportEvent(String event, long legoId) {
        reportEventWithDetails(event, legoId, null, 0, null);
    }

    /**
     * Builds a "rolling" report. An empty nickname falls back to the user id as a decimal string.
     * Opponent, msg_id and title are added only when non-empty or non-zero. A JSONException is
     * logged and whatever was put so far is still sent.
     */
    public void reportEventWithDetails(String event, long legoId, String opponent, long message_id, String title) {
        String nickname = UserManager.getInstance().getNickname();
        if (StringUtils.isEmpty(nickname)) {
            nickname = "" + UserManager.getInstance().getUserId();
        }
        String mAvatarUrl = UserManager.getInstance().getAvatarUrl();
        JSONObject json = new JSONObject();
        try {
            json.put("event", event);
            json.put("legoid", legoId);
            json.put("nickname", nickname);
            json.put("avatar", mAvatarUrl);
            json.put("islogin", UserManager.getInstance().isLogined());
            json.put("uid", UserManager.getInstance().getUserId());
            if (opponent != null && opponent.length() > 0) {
                json.put("opponent", opponent);
            }
            if (message_id != 0) {
                json.put("msg_id", message_id);
            }
            if (title != null && title.length() > 0) {
                json.put("title", title);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson("rolling", json);
    }

    /**
     * Goes through LabSocket.emit, which also remembers an "enter" payload for replay after the
     * next registration.
     */
    public void sendJson(String msg, JSONObject data) {
        socket.emit(msg, data);
    }

    public void sendText(String msg, String data) {
        socket.emitText(msg, data);
    }

    /**
     * Sends the chat event's type and extra for the current room, tagged with uid and nickname.
     * Any exception is swallowed, and an exception raised before sendJson means nothing is sent.
     */
    public void reportState(ChatEvent chatEvent) {
        if (labModel == null) {
            return;
        }

        try {
            int uid = UserManager.getInstance().getUserId();
            String room = labModel.mId;
            String userNickName = UserManager.getInstance().getNickname();
            JSONObject json = new JSONObject();
            json.put("uid", uid);
            labModel.addRoomId(json);
            json.put("state", chatEvent.type);
            json.put("data", chatEvent.extra);
            json.put("from_nickname", userNickName);
            sendJson("state", json);
        } catch (Exception e) {
        }
    }

    /**
     * Tracked listeners are detached by LabSocket.onDestroy; the untracked variant below stays on
     * the socket.
     */
    public void addListener(String event, EventBus.Listener listener) {
        socket.addListener(event, listener);
    }

    public void addUntrackedListener(String event, EventBus.Listener listener) {
        socket.addUntrackedListener(event, listener);
    }

    public void removeListener(String event, EventBus.Listener listener) {
        socket.removeListener(event, listener);
    }

    public void release() {
    }

    public static void logDebug(String msg) {
        Logger2.log("", msg);
    }

    /**
     * Called from LabSocket.enterRoomIfReady once per connection to bind the connection to this
     * uid.
     */
    public void registerUser(int uid) {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            Logger2.debug("kai +++ res " + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson("register", json);
    }

    /**
     * A uid of 0 means no signed-in user, so nothing is reported.
     */
    public void reportAppStart() {
        int uid = UserManager.getInstance().getUserId();
        if (uid == 0) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
        } catch (JSONException e) {
        }
        sendJson("app_start", json);
    }

    /**
     * Like reportAppStart, this is skipped when the uid is 0.
     */
    public void reportAppEnd() {
        int uid = UserManager.getInstance().getUserId();
        if (uid == 0) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
        } catch (JSONException e) {
        }
        sendJson("app_end", json);
    }

    public void saveTimestamp() {
        timestampStore.set(System.currentTimeMillis());
    }

    /** The socket's client, for the chat room's socket talk. */
    public SocketClient getSocketClient() {
        return socket.getClient();
    }

    /**
     * The socket itself is the lifecycle listener; the caller registers it so onDestroy can detach
     * tracked listeners.
     */
    public LifecycleDispatcher.Listener getConnectionCallback() {
        return socket;
    }

    public void enterRoom() {
        if (socket == null) {
            return;
        }
        socket.enterRoomIfReady();
    }

    /**
     * A msgId of 0 answers null at once without any request. Otherwise the callback gets the raw
     * response when it is valid JSON, and null for anything else, including a failed request.
     * callback2 must not be null.
     */
    public static void likeComment(final long msgId, boolean isLike, final ResultCallback2<String> callback2) {
        if (msgId == 0) {
            callback2.onResult(null);
            return;
        }

        String likeRequest = "https://api.service.example/arena/room/lego/comment/like/up?version=004&uid=" + UserManager.getInstance().getUserId() + "&msg_id=" + msgId;
        String dislikeRequest = "https://api.service.example/arena/room/lego/comment/like/down?version=004&uid=" + UserManager.getInstance().getUserId() + "&msg_id=" + msgId;
        String request = isLike ? dislikeRequest : likeRequest;

        HttpClient.get(request, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception exception, String jsonString) {
                if (!StringUtils.isValidJson(jsonString)) {
                    callback2.onResult(null);
                    return;
                }

                callback2.onResult(jsonString);
            }
        });
    }

    /**
     * Must be called before the ack arrives, because onMessageAcked finds the entry only by the
     * same create time.
     */
    public void trackPending(WaLabChatModel model, long sequenceId) {
        pendingMessages.put(model.mCreateTime, new Pair<WaLabChatModel, Long>(model, sequenceId));
    }

    /**
     * Pairs a server ack with the pending local message sent at the given time. It stores the
     * message id on the model and writes refer_msg_id and refer_position into its extra data. If
     * the entry has a sequence id, it posts the reply link, then saves the model when it has a row
     * and posts a state refresh.
     */
    public void onMessageAcked(long time, final long messageId, final double position) {
        // Removing, not reading, makes a repeated ack for the same time a no-op.
        Pair<WaLabChatModel, Long> pendingMessage = pendingMessages.remove(time);
        if (pendingMessage == null) {
            return;
        }

        final WaLabChatModel chatModel = pendingMessage.first;
        final long sequenceId = pendingMessage.second;
        if (chatModel == null) {
            return;
        }

        chatModel.mMessageId = messageId;
        if (chatModel.mStateModel == null) {
            chatModel.mStateModel = new WaBasicCardStateModel();
        }

        chatModel.mStateModel.setMsgId(messageId);
        JSONObject extra = new JSONObject();
        try {
            extra.put("refer_msg_id", messageId);
            extra.put("refer_position", position);

            // The reply post links the local sequence id to the server message id. Its response is
            // ignored, and the local update goes ahead either way.
            if (sequenceId != -1) {
                JSONObject extra2 = new JSONObject();
                extra2.put("msg_id", sequenceId);
                extra2.put("reply_msg_id", messageId);
                extra2.put("uid", UserManager.getInstance().getUserId());

                String addr = "https://api.service.example/arena/room/message/reply";
                HttpClient.post(addr, extra2.toString(), new HttpClient.ResponseCallback() {
                    @Override
                    public void onResponse(Exception exception, String jsonString) {
                    }
                });
            }

            chatModel.mStateModel.setExtraData(extra.toString());
        } catch (JSONException e) {
        }
        // mState is re-serialized after the extra data is set, so the stored string includes the
        // new ids.
        chatModel.mState = chatModel.mStateModel.toString();

        // Only models already saved (db id not -1) are updated, and failures are ignored.
        if (chatModel.getDbId() != -1L) {
            try {
                WaLabChatModel.update(chatModel);
            } catch (Exception e) {
            }
        }

        AppController.getInstance().post(new DelayedTask() {
            @Override
            public void execute() {
                chatModel.mStateModel.updateState();
            }
        });
    }

    /**
     * Sorts WaLabChatModel elements in place. The raw list must hold only that type, or the cast
     * fails. The times are compared as decimal strings, so "1700000000005" comes before
     * "1700000000010" when the digit counts match.
     */
    public static void sortByCreateTime(List list) {
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compare((WaLabChatModel) o1, (WaLabChatModel) o2);
            }

            public int compare(WaLabChatModel model1, WaLabChatModel model2) {
                return String.valueOf(model1.mCreateTime)
                        .compareTo(String.valueOf(model2.mCreateTime));
            }

        });
    }
}
