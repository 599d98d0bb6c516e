/*
 * Bridges the chat room to the shared socket and to an HTTP pull endpoint. sendState and
 * sendMessage wrap events and user messages into JSON envelopes and emit them on the "state" and
 * "message" channels. As an Observer of an ObservableLong, update starts pulling the message with
 * the newly announced id, and pullMessages retries once a second on a worker handler until a reply
 * arrives, a newer id replaces it, an error code comes back or 30 attempts are used; replies go to
 * the listener with a null request.
 */
package unnamed;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.chatroom.ChatBot;
import cn.fenbedex.talkmoment.chat.list.ChatEvent;
import cn.fenbedex.talkmoment.lab.LabManager;

/**
 * 聊天客户端
 */
public class ChatSocketClient implements Observer {
    private SocketClient socket;
    /**
     * 聊天监听
     */
    private ChatResponseListener listener;
    /**
     * 延迟重试拉取用的handler
     */
    private WorkHandler handler;
    /**
     * 最后的消息id
     */
    private long lastId;

    /** Talks over the app's room socket (LabManager's). */
    public ChatSocketClient(ChatResponseListener listener) {
        this.listener = listener;
        socket = LabManager.getInstance().getSocketClient();
        handler = new WorkHandler("chat_pull");
    }

    /**
     * 发送状态
     */
    public void sendState(ChatEvent event) {
        try {
            JSONObject object = new JSONObject();
            // The state envelope is addressed to "*", with the event's channel sent as "version".
            object.put("state", event.type);
            if (event.extra != null) {
                object.put("content", event.extra);
            }

            JSONObject data = new JSONObject();
            data.put("data", object);
            data.put("from", event.userName);
            data.put("to", "*");
            data.put("uid", event.userId);
            data.put("version", event.channel);

            String s = data.toString();
            Logger2.log("yyy", s);
            socket.emit("state", s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发聊天
     */
    public void sendMessage(ChatMessage message) {
        JSONObject o = new JSONObject();
        // Only messages whose sessionId is "user" are sent; others are dropped silently.
        if (!message.sessionId.equals("user")) {
            return;
        }
        String from = "userbot_" + UserManager.getInstance().getUserId();

        ChatBot chatBot = AppEnvironment.getInstance().getChatRoom();
        // In talk-forever mode the message is sent as the room's bot when that bot has a name,
        // instead of as userbot_<uid>.
        if (AppEnvironment.getInstance().isTalkForever()) {
            String to = chatBot.getName();
            if (!StringUtils.isEmpty(to)) {
                from = to;
            }
        }

        String content = message.content;
        // The cleaned pattern becomes the "to" field, so it names the target without '@'.
        if (message.pattern != null) {
            message.pattern = message.pattern.replace("@", "");
        }

        try {
            o.put("data", content);
            o.put("from", from);
            o.put("to", message.pattern);
            o.put("created_at", System.currentTimeMillis());
            o.put("uid", UserManager.getInstance().getUserId());

            AppEnvironment.getInstance().putVersion(o);

            Logger2.print("dev +++++ soket body " + o.toString());
            socket.emit("message", o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 拉取聊天消息，失败时每秒重试，最多30次
     */
    public void pullMessages(final long id, final int v) {
        // A pull for an id that is no longer the latest stops, so a newer announcement ends older
        // retry chains; v counts attempts, so calls with v from 0 to 29 make at most 30 requests.
        if (id != lastId || v >= 30) {
            return;
        }
        HttpClient.get("https://chatbot.api.service.example/chatroom/user_message/pull?id=" + id, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception error, String response) {
                if (error != null || response == null) {
                    retryLater();
                    return;
                }
                try {
                    JSONObject result = new JSONObject(response);
                    // A non-zero err_no ends the chain without retrying.
                    if (result.getInt("err_no") != 0) {
                        return;
                    }
                    JSONObject message = result.getJSONObject("result");
                    if (message.isNull("message")) {
                        retryLater();
                        return;
                    }

                    message = message.getJSONObject("message");
                    ChatMessage chatMessage = new ChatMessage();
                    // Pulled replies get index -2 and take the sender name from "from" as their
                    // sessionId.
                    chatMessage.index = -2;
                    chatMessage.content = message.getString("reply");
                    chatMessage.sessionId = message.getString("from");
                    chatMessage.buildCards();
                    // Read once into a local so that clear() between the check and the call cannot
                    // null it.
                    ChatResponseListener current = listener;
                    if (current != null) {
                        current.onMessageReply(null, chatMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            private void retryLater() {
                handler.postDelayed(new DelayedTask() {
                    @Override
                    public void execute() {
                        pullMessages(id, v + 1);
                    }
                }, 1000);
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        ObservableLong observableLong = (ObservableLong) o;
        // Only notifications with argument 0 are handled, and an id of 0 or the id already being
        // pulled is ignored.
        if ((Integer) arg == 0) {
            long id = observableLong.getValue();
            if (id != 0 && id != lastId) {
                lastId = id;
                pullMessages(lastId, 0);
            }
        }
    }

    public void clear() {
        listener = null;
    }
}
