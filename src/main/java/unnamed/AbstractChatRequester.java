/*
 * Sends one chat message at a time through a SessionController that it owns, and hands that
 * controller this requester as the JsonConverter used to build request bodies. sendMessage records
 * the latest message, and the async reply is accepted only for that same message, then delivered
 * to the listener on the UI thread. retry resends the latest message once a reply has come back,
 * and release detaches the listener and converter so later replies are dropped.
 */
package unnamed;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.JsonConverter;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;

/**
 * 聊天请求器
 */
public abstract class AbstractChatRequester implements JsonConverter {

    /**
     * 聊天监听
     */
    private ChatResponseListener listener;
    /**
     * 聊天信息
     */
    private ChatMessage currentMessage;
    /**
     * 聊天控制器
     */
    private SessionController requestManager;

    /** Sends with a session controller of its own, whose requests this requester builds. */
    public AbstractChatRequester(ChatResponseListener listener) {
        this.listener = listener;
        requestManager = new SessionController();
        requestManager.setSessionParams(this);
    }

    /**
     * 发送聊天信息
     */
    public void sendMessage(ChatMessage message, boolean isRetry) {
        if (listener == null) {
            return;
        }

        // In talk-forever mode nothing is requested and the listener hears nothing.
        if (AppEnvironment.getInstance().isTalkForever()) {
            return;
        }

        if (message == null) {
            SessionController.logSession("dev +++ request message " + message);
        } else {
            SessionController.logSession("dev +++ request message " + message.toString());
            //去除@
            message.pattern = message.pattern.replace("@", "");
        }

        // A pending room name takes the place of the caller's message: it is sent as a "push"
        // message with index -1, and clearing the name afterwards keeps the next call from sending
        // it again.
        String roomName = ChatRoomController.getInstance().getCurrentRoomName();
        if (!StringUtils.isEmpty(roomName)) {
            message = new ChatMessage();
            message.sessionId = "push";
            message.content = roomName;
            message.index = -1;

            ChatRoomController.getInstance().setCurrentRoomName("");
        }

        currentMessage = message;
        final ChatMessage request = message;
        requestManager.loadSessionAsync(message, isRetry, new ResultCallback2<ChatMessage>() {
            @Override
            public void onResult(final ChatMessage reply) {
                // Compared by identity: a reply to a message that has since been replaced is
                // dropped, so only the newest request reaches the listener.
                if (request != currentMessage) {
                    SessionController.logSession("dev +++ not same request");
                    return;
                }
                if (currentMessage != null) {
                    // Index 0 records that a callback arrived, which is the state retry requires
                    // before resending.
                    currentMessage.index = 0;
                }
                if (listener == null) {
                    return;
                }
                if (reply == null) {
                    listener.onFailure();
                    return;
                }

                SessionController.logSession("dev +++  message back " + reply.toString());

                AppController.getInstance().runOnUiThread(new DelayedTask() {
                    @Override
                    public void execute() {
                        // Checked again because release may clear the listener before this UI task
                        // runs.
                        if (listener == null) {
                            return;
                        }
                        listener.onMessageReply(currentMessage, reply);
                    }
                });
            }
        });
    }

    public void release() {
        listener = null;
        // A room closed before anything was sent has no message.
        if (currentMessage != null) {
            currentMessage.setListener(null);
        }
        requestManager.setSessionParams((JsonConverter) null);
        currentMessage = null;
    }

    /**
     * Resends the latest message with isRetry set; unless a reply has set its index to 0, the call
     * does nothing.
     */
    public void retry() {
        if (currentMessage == null || currentMessage.index == 0) {
            sendMessage(currentMessage, true);
        }
    }
}
