/*
 * Polls the session URL with OkHttp for one current session at a time, and puts each non-empty
 * response, tagged with the session it was requested for, on the shared queue. restartSession
 * cancels the outstanding call, clears the queue and starts a chain in which each response
 * triggers the next request. The chain ends when a response holds an answer card or a tag array of
 * two or more entries. Failures are retried on a main-thread handler with a doubling delay. A
 * chain whose session is no longer currentSession ends at its next sendRequest or retry.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.utils.DateUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.JsonConverter;
import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.framework.media.MediaManager;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 从服务器异步地拉取Session数据，并保存到队列responseQueue中。
 * - 支持自动重启
 * - 每次新的请求都中断之前的请求（保证只有一个服务器请求）
 */
public class SessionFetcher {
    /**
     * Resolved once, when the class is initialised.
     */
    private static final String sessionUrl = UrlUtils.getSessionUrl();
    private Handler handler;

    /**
     * Volatile because it is read on OkHttp callback threads and in handler tasks, while the
     * writes happen under the fetcher's lock.
     */
    private volatile ChatMessage currentSession;
    private volatile Call call;

    private JsonConverter paramBuilder;
    // 每次收到非空回复后，responseQueue就会增加一个元素。
    // 收到answer类型的卡片或tagArray长度不小于2时，则不再请求，等待下个动作。
    // 其他情况则继续请求。
    private BlockingQueue responseQueue;

    /**
     * Set when a response for the current session meets the stop rule; restartSession and
     * resumeSession clear it, and sendRequest sends nothing while it is set.
     */
    private volatile boolean stopped;
    /**
     * Reset to 500 by each non-empty response and doubled by nextRetryDelay.
     */
    private long retryDelay = 500;

    public SessionFetcher(BlockingQueue responseQueue) {
        this.responseQueue = responseQueue;
        handler = new Handler(Looper.getMainLooper());
    }

    public void fetchSession(final ChatMessage scene){
        sendRequest(scene,true);
    }

    /**
     * includeMessage is true only for the first request of a chain, which comes through
     * fetchSession; follow-ups and retries send toJson(null).
     */
    private synchronized void sendRequest(final ChatMessage currentScene, final boolean includeMessage){
        if (paramBuilder == null) {
            return;
        }
        // Reference comparison: an earlier chain ends here once restartSession has replaced
        // currentSession, even if the two messages are equal.
        if (currentScene != this.currentSession){
            SessionController.logSession("dev ++= token not same " + currentScene + " current " + currentSession);
            return;
        }

        SessionController.logSession("dev start start");
        if (stopped) {
            return;
        }

        Request.Builder builder = new Request.Builder().url(sessionUrl);
        UserManager.getInstance().isNewUser();

        JSONObject jsonParams = null;
        try {
            jsonParams = includeMessage
                    ? paramBuilder.toJson(currentScene) : paramBuilder.toJson(null);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (paramBuilder != null) {
            // Without a body the builder keeps its default GET method.
            if (jsonParams != null) {
                builder.post(RequestBody.create(HttpClient.MEDIA_TYPE_JSON, jsonParams.toString()));
            }

        }

        if (UrlUtils.isDebugMode()) {
            long nowTimer = System.currentTimeMillis();
            ChatLogger.getInstance().write("发起时间：" + DateUtils.formatNow() + "  " + nowTimer +
                    "\n");
            if (currentScene != null) {
                ChatLogger.getInstance().write(currentScene.toString() + "\n");
            }
        }

        // The Call is kept so that restartSession can cancel it.
        call = new OkHttpClient().newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cancelling the call also lands here. scheduleRetry then returns, because
                // currentScene no longer matches the new currentSession.
                scheduleRetry(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The HTTP status is not checked; error pages fall through to isEmptyResult.
                final String responseString = response.body().string();
                UserManager.getInstance().isNewUser();

                if (paramBuilder == null){
                    return;
                }

                SessionResponse sessionResponse = new SessionResponse();
                sessionResponse.session = currentScene;
                sessionResponse.responseBody = responseString;

                if (UrlUtils.isDebugMode()) {
                    long nowTimer = System.currentTimeMillis();
                    ChatLogger.getInstance().write("收到时间：" + DateUtils.formatNow() + "  " +
                            nowTimer + "\n");
                    ChatLogger.getInstance().write(responseString + "\n\n");
                }

                // Empty or error results are neither queued nor retried, and no next request is
                // sent, so the chain waits for restartSession or resumeSession.
                if (isEmptyResult(responseString)) {
                    return;
                }

                try {
                    retryDelay = 500;
                    SessionController.logSession("dev ++++ put resoponse " + responseString);
                    // Reports the queue size before the put: with 2 waiting responses it reports
                    // 2, and the queue then holds 3.
                    CounterObservable.getInstance().setCount(responseQueue.size());
                    responseQueue.put(sessionResponse);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                boolean shouldStop = false;
                // Keeps scanning after the stop rule matches, so video cards in later sessions
                // still start playback.
                for (final ChatMessage session : ChatSessionLoader.parseSessions(responseString)) {
                    if (session.tagArray != null && session.tagArray.length() >= 2) {
                        shouldStop = true;
                    }

                    if (session.cards != null) {
                        for (ChatCard card : session.cards) {
                            if (card.getType().equals("answer")) {
                                shouldStop = true;
                            } else if (card.getType().equals("video")) {
                                try {
                                    final FireworksWebViewModel model = (FireworksWebViewModel) card.getDataModel();
                                    if (model.mType.equals("web_url")) {
                                        AppController.getInstance().postOnMainThread(new DelayedTask() {
                                            @Override
                                            public void run() {
                                                MediaManager.getInstance().play(model.mSource, null, true, session.legoId);
                                            }
                                        });
                                    }
                                    Logger2.debug("tester:" + model);
                                } catch (Exception e) {}
                            }
                        }
                    }
                }

                if (shouldStop) {
                    // Only a chain for the current session may set stopped, so that a late stop
                    // from an old chain cannot block the new one.
                    synchronized (SessionFetcher.this) {
                        if (currentScene == currentSession) {
                            stopped = true;
                        }
                    }
                    SessionController.logSession("dev ++ stop by subroottopic");
                    return;
                }

                try {
                    // Otherwise the next request goes out at once, without the message; any
                    // exception here is swallowed.
                    sendRequest(currentScene, false);
                } catch (Exception e) {

                }

            }

            private void scheduleRetry(String message){
                if (currentScene != currentSession) {
                    return;
                }
                SessionController.logSession("dev +++ session retry!!!!!!!!!! " + message);

                // Dropping pending callbacks keeps at most one retry waiting, so a second failure
                // replaces the earlier retry rather than adding one.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new DelayedTask() {
                    @Override
                    public void run() {
                        sendRequest(currentScene, false);
                    }
                }, nextRetryDelay());
            }
        });
    }

    /**
     * True when err_no is missing or non-zero (it defaults to -1), when result or sessions is null
     * or missing, or when sessions is empty; unparseable JSON also leaves it true. Example:
     * {"err_no":0,"result":{"sessions":[]}} is empty.
     */
    private boolean isEmptyResult(String responseString) {
        boolean isEmpty = true;
        try {
            JSONObject response = new JSONObject(responseString);
            if (response.optInt("err_no", -1) != 0) {
                return true;
            }

            if (response.isNull("result")) {
                return true;
            } else {
                JSONObject result = response.optJSONObject("result");
                if (result == null || result.isNull("sessions")) {
                    return true;
                }

                JSONArray sessions = result.getJSONArray("sessions");
                if (sessions.length() != 0) {
                    isEmpty = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isEmpty;
    }


    /**
     * Doubles the delay and caps it at 60000 ms: 500 gives 1000, 2000, …, 32000, then 60000. The
     * field starts at 500, so retries before any response also wait 1000 ms first.
     */
    public long nextRetryDelay(){
        retryDelay*=2;
        if (retryDelay > 60 * 1000) {
            retryDelay = 60 * 1000;
        }
        return retryDelay;
    }

    /**
     * sendRequest is also synchronized on this object; the lock is reentrant, so calling it from
     * here on the same thread does not block.
     */
    public synchronized void restartSession(final ChatMessage scene){
        if (call != null) {
            call.cancel();
        }
        responseQueue.clear();
        currentSession = scene;
        stopped = false;
        fetchSession(currentSession);
    }

    /**
     * Not synchronized. Setting null makes both sendRequest and onResponse return early.
     */
    public void setParamBuilder(JsonConverter paramBuilder){
        this.paramBuilder = paramBuilder;
    }

    /**
     * Re-sends with the message included. If no session was ever set, both sides of the identity
     * check are null, so it passes and toJson receives null.
     */
    public synchronized void resumeSession() {
        stopped = false;
        fetchSession(currentSession);
    }
}
