/*
 * Drives a scripted chat scene from a fixed set of four topic tips and relays cards to a ChatSink.
 * Picking a tip hides the tip bar, sets the chat room name to that tip's id, starts the bot
 * conversation once and sends the tip text as a request card. The bot conversation, posted through
 * AppController, writes 3 to the scene state and ends the scene through the sink. Pending cards
 * are flushed in batches of one request each, three seconds apart. While paused, a worker-thread
 * task re-checks every 300 ms and flushes once paused is cleared.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import cn.fenbedex.talkmoment.chat.ChatInputCallback;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.bar.ChatBarLayout;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.SettingType;
import cn.fenbedex.talkmoment.AppController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TopicTipManager implements ChatInputCallback {
    ChatSink sink;

    @Override
    public void sendWithText(ChatMessage msg) {

    }

    @Override
    public void sendWithTip(Object tipObj) {
        onTipSelected((WaTopicTipModel)tipObj);
    }

    @Override
    public boolean onImageSelectClicked() {
        return false;
    }


    public interface ChatSink {
        void finishScene();

        void sendMessages(List<CardData> sessions);
    }

    private List<CardData> pendingMessages;
    private ResultCallback2 pendingCallback;
    private boolean refreshPending;

    /**
     * Persisted integer setting under its key, defaulting to 0; isReady reports true only once it
     * holds 3, which startBotConversation writes.
     */
    private Setting sceneState = new Setting(SettingType.INTEGER, "current_story_scene_1", 0);
    private boolean sceneReady = true;
    private boolean tipScheduled = false;
    private Handler workerHandler;
    private HandlerThread workerThread;
    private Runnable refreshTask;
    private boolean paused = false;

    private boolean userSent = false;

    private ArrayList<WaTopicTipModel> topicTips = new ArrayList<>();

    public TopicTipManager() {
        topicTips.add(createTip("没做作业", "https://chatbot.api.example/share/dialog?id=2112", 67662913));
        topicTips.add(createTip("超人", "https://chatbot.api.example/share/dialog?id=1670", 67662914));
        topicTips.add(createTip("变形金刚", "https://chatbot.api.example/share/dialog?id=2116", 67662915));
        topicTips.add(createTip("周杰伦", "https://chatbot.api.example/share/dialog?id=2117", 67662916));

        // The refresh task runs on this dedicated thread's looper rather than on the caller's
        // thread, so flushPending can run there when a deferred flush is resumed.
        workerThread = new HandlerThread("watch");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // While paused, the task re-posts itself and polls every 300 ms; once resumed, it
                // flushes only if a flush was deferred and a callback was recorded.
                if (paused) {
                    scheduleRefresh();

                    return;
                }

                if (!refreshPending) {
                    return;
                }

                if (pendingCallback == null) {
                    return;
                }

                flushPending(pendingCallback);
            }
        };
    }

    private WaTopicTipModel createTip(String label, String url, int id) {
        return new WaTopicTipModel(label, url, id);
    }

    public void onTipSelected(WaTopicTipModel val) {
        if (sink != null) {
            userSent = true;

            tipView.setVisibility(View.GONE);
            ChatRoomController.getInstance().onVisibilityChanged(true);
            Iterator tipIterator = topicTips.iterator();

            while (tipIterator.hasNext()) {
                WaTopicTipModel topicTip = (WaTopicTipModel) tipIterator.next();
                // Matches by displayed text rather than identity; with no match, no room name is
                // set and the bot conversation is not started, but the request card is still sent.
                if (topicTip.getText().equals(val.getText())) {
                        ChatRoomController.getInstance().setCurrentRoomName("" + topicTip.getId());
                        startBotConversation();
                    break;
                }
            }

            CardData session = new CardData();
            session.data = val.getText();
            session.type = "request";
            session.createTime = System.currentTimeMillis();
            ArrayList<CardData> sessions = new ArrayList<CardData>();
            sessions.add(session);
            this.sink.sendMessages(sessions);
        }

    }

    public boolean isReady() {
        return sceneState.getInt() == 3 && sceneReady;
    }

    private void startBotConversation() {
        // This guard starts the conversation at most once per manager, since tipScheduled is never
        // reset in this class.
        if (tipScheduled) {
            return;
        }
        tipScheduled = true;

            postTask(new DelayedTask() {
                @Override
                public void execute() {
                    // The notification card is sent only if userSent is still false when the
                    // posted task runs.
                    if (!userSent) {
                        CardData session = createNotification("你迟迟没操作，机器人们自己聊了起来");
                        ArrayList<CardData> sessions = new ArrayList<CardData>();
                        sessions.add(session);
                        sink.sendMessages(sessions);
                    }

                    sceneState.setValue(3);
                    sceneReady = true;
                    sink.finishScene();

                    // Room visibility is signalled again 300 ms after the scene finishes.
                    AppController.getInstance().postDelayed(new DelayedTask() {
                        @Override
                        public void execute() {
                            ChatRoomController.getInstance().onVisibilityChanged(true);
                        }
                    }, 300);
                }
            });
    }

    private CardData createNotification(String content) {
        CardData session = new CardData();
        session.type = "notification";
        session.data = content;
        return session;
    }

    private void flushPending(final ResultCallback2 callback) {
        if (callback == null) {
            return;
        }

        // Remembers the callback so the worker refresh task can retry the flush after a pause.
        pendingCallback = callback;

        if (paused) {
            refreshPending = true;
            return;
        }

        refreshPending = false;

        // With nothing queued, the callback still runs with a null result, posted rather than
        // called directly.
        if (pendingMessages == null || pendingMessages.isEmpty()) {
            postTask(new DelayedTask() {
                @Override
                public void execute() {
                    callback.onResult(null);
                }
            });
            return;
        }


        // Send queued messages up to (not including) the second request.
        List<CardData> cardCopy;
        {
            // For pending [request A, reply 1, request B, reply 2], the copy takes A and reply 1
            // and stops at B, leaving [request B, reply 2] for the next call 3000 ms later; any
            // leading non-request cards join the first batch.
            boolean first = false;
            cardCopy = new ArrayList<CardData>();
            for (CardData card : pendingMessages) {
                if ("request".equals(card.type)) {
                    if (first) {
                        break;
                    }
                    first = true;
                }
                cardCopy.add(card);
            }
            // Per the List contract, removeAll drops from the pending list every element equal to
            // a copied card.
            pendingMessages.removeAll(cardCopy);
        }
        sink.sendMessages(cardCopy);

        if (pendingMessages.isEmpty()) {
            postTask(new DelayedTask() {
                @Override
                public void execute() {
                    callback.onResult(null);
                }
            });
        } else {
            AppController.getInstance().postDelayed(new DelayedTask() {
                @Override
                public void execute() {
                    flushPending(callback);
                }
            }, 3000);
        }
    }

    private void postTask(DelayedTask task) {
        AppController.getInstance().post(new DelayedTask() {
            @Override
            public void execute() {
                task.execute();
            }
        });
    }

    private ChatBarLayout tipView;

    public void setTipView(ChatBarLayout tipView) {
        this.tipView = tipView;
    }


    public void pause() {
        paused = true;
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        // Removing first keeps at most one refresh task queued, so repeated pause calls only push
        // its run back by 300 ms.
        workerHandler.removeCallbacks(refreshTask);
        workerHandler.postDelayed(refreshTask, 300);
    }

    /**
     * Only clears the flag; a deferred flush happens on the worker task's next 300 ms check rather
     * than immediately.
     */
    public void resume() {
        paused = false;
    }
}
