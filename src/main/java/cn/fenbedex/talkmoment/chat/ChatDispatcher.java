/*
 * Relays messages between a chat list and the bots of one room, and paces the bots' replies back
 * into that list. User messages arrive through onTip. They are stamped, added to messageHistory
 * and sent as context through ChatContextRequester, or are first tried with ChatbotAnswerFetcher
 * when their pattern holds "@". Replies arrive through onMessageReply, wait in pendingQueue, and
 * are released one at a time by sendQueued. sendQueued runs from MediaHandler messages timed by
 * waitDelay, or from triggerSend after a scroll. isPaused, isSendingQueued and lastTouchTime are
 * shared by these paths and decide whether a reply is shown at once or held; release clears them
 * for good.
 */
package cn.fenbedex.talkmoment.chat;

import android.os.Handler;
import android.os.Message;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.ObjectUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.chatroom.ChatBot;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomManager;
import cn.fenbedex.talkmoment.chat.chatroom.RoomInfo;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.list.ChatEvent;
import cn.fenbedex.talkmoment.chat.list.ChatListContainer;
import cn.fenbedex.talkmoment.framework.media.MediaHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppEnvironment;
import unnamed.ChatContextRequester;
import unnamed.ChatResponseListener;
import unnamed.ChatSocketClient;
import unnamed.ChatbotAnswerFetcher;
import unnamed.Logger2;
import unnamed.SessionController;
import unnamed.TopicTipManager;

public class ChatDispatcher implements
        ChatResponseListener,
        ChatMessage.MessageCallback,
        ChatScrollState.ChatScrollCallback {
    /**
     * Indexed by the room speed from ChatRoomController: speed 0 waits 10000 ms between replies
     * and speed 3 waits 1000 ms. A speed outside 0..3 makes the constructor throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] WAIT_DELAYS = {10000, 8000, 4000, 1000};
    List<ChatMessage> messageHistory;
    private MessageIndexListener answerListener;
    boolean isPaused;
    private ChatMessage currentMessage;
    /**
     * Replies waiting to be shown; every access locks the list itself, since enqueue, enqueueFirst
     * and clearQueue are public.
     */
    ArrayList<ChatMessage> pendingQueue;
    private RoomInfo roomInfo;

    TopicTipManager timeoutHandler;

    DelayedTask pauseTask;
    DelayedTask sendTask;

    private ChatListContainer multiChatView;
    ChatContextRequester sender;

    private ChatbotAnswerFetcher tipsProvider;
    ChatSocketClient tipHandler;
    private Callback topicBar;
    private int waitDelay;
    boolean isReleased;
    private long lastTouchTime;
    private long lastSendTime;
    MediaHandler handler;
    DelayedTask resumeTask;
    boolean isResumed;
    
    boolean isSendingQueued;

    /**
     * Between the room's list and its bots: what the list sends goes to the bots of the room (as
     * the chat context, or to one bot when @-mentioned, and over the socket), and their replies
     * come back to the list one at a time, at the pace the user chose.
     */
    public ChatDispatcher(ChatListContainer multiChatView, final RoomInfo roomInfo) {
        this.multiChatView = multiChatView;
        this.roomInfo = roomInfo;
        answerListener = multiChatView;
        messageHistory = new ArrayList<>();
        pendingQueue = new ArrayList<>();
        // Read once here, so a later speed change does not reach an existing dispatcher.
        waitDelay = WAIT_DELAYS[ChatRoomController.getInstance().getSpeed()];
        // Every message handled here runs sendQueued whatever its what value; scheduleSend posts
        // what 0.
        handler = new MediaHandler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                sendQueued();
                return true;
            }
        });
        sender = new ChatContextRequester(this) {
            @Override
            protected List<ChatBot> getHistoryEntries() {
                // The list is filled from the getBots callback, so what the requester reads
                // depends on whether onResult has already run when this returns.
                final List<ChatBot> bots = new ArrayList<>();
                ChatRoomManager.getInstance().getBots(roomInfo.getId(), new ResultCallback<List<ChatBot>>() {
                    @Override
                    public void onResult(Exception e, List<ChatBot> result) {
                        bots.addAll(result);
                    }
                });
                return bots;
            }
        };
        tipsProvider = new ChatbotAnswerFetcher(this);
        tipHandler = new ChatSocketClient(this);
    }

    @Override
    public void onTip(final ChatMessage message) {
        // An "@" pattern addresses one bot: its answer is fetched directly, and the message only
        // falls back to being sent as room context if that fetch fails. Talk-forever mode skips
        // this branch.
        if (message.pattern.contains("@") && !AppEnvironment.getInstance().isTalkForever()) {
            tipsProvider.fetchAnswer(message, new ChatbotAnswerFetcher.FetchCallback() {
                @Override
                public void onFailure() {
                    addMessage(message);
                }
            });

            // Flushes any reply already queued, subject to triggerSend's 500 ms throttle.
            triggerSend();
        } else {
            addMessage(message);
        }

        // An unexpanded "*" message also goes over the socket, on top of the branch above.
        if (!message.expanded && message.pattern.equals("*")) {
            tipHandler.sendMessage(message);
        }

        touchTime();

        // A user message lifts the pause flag, but schedules no send.
        if (isPaused) {
            isPaused = false;
        }
    }

    private void addMessage(ChatMessage message) {
        // A new user message drops every queued reply to the previous one and cancels pauseTask.
        clearPending();
        
        currentMessage = message;
        if (!message.expanded) {
            message.sessionId = "user";
        }

        message.index = -1;
        message.time = System.currentTimeMillis();
        message.extra = roomInfo.nextMessageId();

        messageHistory.add(message);
        sender.sendMessage(message, false);
    }

    @Override
    public void onCardEvent(ChatEvent event) {
        tipHandler.sendState(event);
    }

    private void clearPending() {
        handler.removeCallbacks(pauseTask);
        isResumed = false;
        clearQueue();
    }

    public void clearQueue() {
        synchronized (pendingQueue) {
            pendingQueue.clear();
        }
    }

    public void enqueue(ChatMessage pendingMessage) {
        synchronized (pendingQueue) {
            pendingQueue.add(pendingMessage);
        }
    }

    public void enqueueFirst(ChatMessage message) {
        synchronized (pendingQueue) {
            pendingQueue.add(0, message);
        }
    }

    private void recordMessage(ChatMessage message) {
        // Flagged messages are neither stamped nor kept in the history.
        if (message.flagged) {
            return;
        }

        message.time = System.currentTimeMillis();
        message.extra = roomInfo.nextMessageId();
        messageHistory.add(message);
    }

    public void pauseSending() {
        if (timeoutHandler != null) {
            timeoutHandler.pause();
        }
        
        isPaused = true;
        // Passing null removes every pending message and runnable on the handler, including
        // scheduled sends and pauseTask.
        handler.removeCallbacksAndMessages(null);
    }

    public void onPauseByTip() {
        Logger2.log("alex ++++ onPause by tip");
        // pauseSending clears the handler, so pauseTask is posted again afterwards, with zero
        // delay, to still run on the next loop pass.
        isResumed = true;
        pauseSending();

        if (pauseTask == null) {
            return;
        }

        handler.removeCallbacks(pauseTask);
        handler.postDelayed(pauseTask, 0);
    }

    public void resumeSending() {
        // While a timeoutHandler exists and is not ready, only it is resumed, and isPaused stays
        // as it was.
        if (timeoutHandler != null && !timeoutHandler.isReady()) {
            timeoutHandler.resume();
            return;
        }

        if (isPaused) {
            scheduleSend();
        }
        
        isResumed = false;
        isPaused = false;
    }

    /**
     * Any earlier pending send is dropped first, so at most one is scheduled. If at least
     * waitDelay ms have passed since the last touch, it sends now. Otherwise it sends after 200
     * ms if a current message exists, else once waitDelay ms have passed since the last touch.
     */
    private void scheduleSend() {
        // For example, with waitDelay 4000, a touch 1500 ms ago and no current message, the send
        // is posted 2500 ms from now.
        long inStack = System.currentTimeMillis() - lastTouchTime;

        handler.removeCallbacksAndMessages(null);

        if (inStack >= waitDelay) {
            handler.sendEmptyMessage(0);
        } else {
            int delay = waitDelay;
            ChatRoomController.getInstance().canSwitch();
            if (currentMessage != null) {
                handler.sendEmptyMessageDelayed(0, 200);
            } else {
                handler.sendEmptyMessageDelayed(0, delay - inStack);
            }
        }
    }

    @Override
    public void onFailure() {
        multiChatView.post(new DelayedTask() {
            @Override
            public void execute() {
                AppController.getInstance().showToast("机器人开小差了~");
            }
        });
    }

    @Override
    public void onMessageReply(ChatMessage reqMessage, ChatMessage message) {
        SessionController.logSession("alex +++  onAnswerBack back " + isPaused + " answer " + message.toString());

        // After release the listener is null, so late replies are dropped.
        if (answerListener == null) {
            return;
        }

        // Index -2 replies skip the queue. In talk-forever mode they are shown at -1. Otherwise
        // they are shown at 0 when not paused or when a triggerSend request is pending, and that
        // request is consumed. Else they go to the head of the queue so they come out first.
        if (message.index == -2) {
            attachSender(message);

            if (AppEnvironment.getInstance().isTalkForever()) {
                answerListener.onMessageIndex(message, -1);

                return;
            }

            if (!isPaused || isSendingQueued) {
                answerListener.onMessageIndex(message, 0);
                
                isSendingQueued = false;
            } else {
                enqueueFirst(message);
            }

            return;
        }

        if (message.index == 0) {
            // The message's callbacks then come back to this dispatcher.
            message.setListener(this);
        }

        attachSender(message);
        enqueue(message);

        // If the controller cannot switch, or the dispatcher is not paused, the reply waits for
        // scheduleSend's timer. While paused it is flushed only if a triggerSend request is
        // outstanding.
        if (!ChatRoomController.getInstance().canSwitch()) {
            scheduleSend();

            return;
        } else if (!isPaused) {
            SessionController.logSession("alex +++  postMessage " + message.toString());
            scheduleSend();
            
            return;
        } else {
            if (isSendingQueued) {
                sendQueued();
            }
        }

        // From here on the code only logs when the reply answers a request other than the current
        // message.
        if (reqMessage == null) {
            return;
        }

        Logger2.log("alex reqeust alex ++++ request body " + reqMessage.content + " back " + message.content + " mIsPause " + isPaused);

        if (currentMessage != null && reqMessage != currentMessage) {
            String info = "alex +++ not current ";
            if (reqMessage != null) {
                info += reqMessage.toString();
            }

            info += " current ";

            if (currentMessage != null) {
                info += currentMessage.toString();
            }

            SessionController.logSession(info);
        }
    }

    /**
     * After this, onNotified ignores messages. The summary of the last history message is saved;
     * with an empty history nothing is saved.
     */
    public void release() {
        isReleased = true;
        answerListener = null;
        sender.release();
        if (tipHandler != null) {
            tipHandler.clear();
        }
        // The three tasks are removed before being nulled; the later call clears any remaining
        // send messages.
        handler.removeCallbacks(pauseTask);
        handler.removeCallbacks(sendTask);
        handler.removeCallbacks(resumeTask);
        resumeTask = null;
        multiChatView = null;
        sendTask = null;
        pauseTask = null;
        topicBar = null; 
        handler.removeCallbacksAndMessages(null);

        if (messageHistory.isEmpty()) {
            return;
        }

        ChatMessage message = messageHistory.get(messageHistory.size() - 1);

        roomInfo.setSubtitle(ChatMessageParser.extractSummary(message));
    }

    private void attachSender(ChatMessage message) {
        // Only the first card is rewritten, and only when the message has cards and a session id.
        if (message.cards == null || message.cards.isEmpty()) {
            return;
        }

        if (message.sessionId == null) {
            return;
        }

        attachAvatar((CardData) message.cards.get(0), message.sessionId);
    }

    /**
     * Card data that is already JSON keeps its keys; other data is wrapped as {"text": data}. Then
     * "avatar" is added when the bot is known, and "from" is always added. For example, "hi" from
     * an unknown bot "b1" becomes {"text":"hi","from":"b1"}. On JSONException card.data is left as
     * it was.
     */
    private void attachAvatar(CardData card, String senderId) {
        try {
            JSONObject object = new JSONObject();
            if (ObjectUtils.isJson(card.data)) {
                object = new JSONObject(card.data);
            } else {
                object.put("text", card.data);
            }

            card.chatbotModel = ChatRoomManager.getInstance().getBot(senderId);
            if (card.chatbotModel != null) {
                object.put("avatar", card.chatbotModel.getAvatar());
            }

            object.put("from", senderId);
            card.data = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollDone() {
        triggerSend();
    }

    public void triggerSend() {
        long now = System.currentTimeMillis();

        // sendQueued also sets lastSendTime, so a reply shown at t=1000 makes a trigger at t=1300
        // do nothing.
        if (now - lastSendTime < 500) {
            return;
        }

        lastSendTime = now;

        handler.removeCallbacksAndMessages(null);
        // The flag stays set if nothing is queued, so onMessageReply flushes the next reply while
        // paused, and index -2 replies show at once.
        isSendingQueued = true;
        sendQueued();
    }
    
    private void sendQueued() {
        boolean queueEmpty;
        synchronized (pendingQueue) {
            queueEmpty = pendingQueue.isEmpty();
        }
        // A requested flush with nothing queued asks the requester to retry, and keeps the flag
        // for the reply that follows.
        if (queueEmpty && isSendingQueued) {
            sender.retry();
            return;
        }
        
        if (answerListener == null) {
            return;
        }
        
        try {
            isSendingQueued = false;
            lastSendTime = System.currentTimeMillis();
            ChatMessage pendingMessage;
            synchronized (pendingQueue) {
                // On an empty queue remove(0) throws; the catch ends the call with nothing shown
                // and the flag already reset.
                pendingMessage = pendingQueue.remove(0);
            }
            answerListener.onMessageIndex(pendingMessage, -1);
            
            // Without a current message, scheduleSend waits the full delay again instead of 200
            // ms.
            if (currentMessage != null) {
                currentMessage = null;
            }

            // Restarts the wait before the next queued reply.
            touchTime();
        } catch (IndexOutOfBoundsException ignored) {

        }
    }

    @Override
    public void onNotified(ChatMessage message) {
        if (isReleased) {
            return;
        }

        // Index -2 messages are neither recorded nor sent on as context.
        if (message.index == -2) {
            return;
        }

        recordMessage(message);
        touchTime();
        sender.sendMessage(message, false);
    }

    private void touchTime() {
        lastTouchTime = System.currentTimeMillis();
    }

    @Override
    public void onHidden() {
        pauseSending();
    }

    @Override
    public void onVisible() {
        resumeSending();
    }

    @Override
    public void onPaused() {
        onPauseByTip();
    }

    public interface Callback {

    }
}
