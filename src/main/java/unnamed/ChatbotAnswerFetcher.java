/*
 * Asks the chatbot answer endpoint for the reply of the bot named by a message's pattern and turns
 * the answer into a chatbot-session ChatMessage. Success is reported only through the
 * ChatResponseListener given at construction, while the FetchCallback passed with each call only
 * hears failures: a null message, an encoding error, an empty response, a non-zero or missing
 * err_no, an empty answer or a parse error.
 */
package unnamed;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.SessionCardBuilder;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 聊天获取答案
 */
public class ChatbotAnswerFetcher {
    private ChatResponseListener listener;

    public ChatbotAnswerFetcher(ChatResponseListener listener) {
        this.listener = listener;
    }

    public void fetchAnswer(final ChatMessage message, final FetchCallback callback) {
        // In talk-forever mode the call returns without notifying either the listener or the
        // callback.
        if (AppEnvironment.getInstance().isTalkForever()) {
            return;
        }
        if (message == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        //去除@
        message.pattern = message.pattern.replace("@", "");
        String url;
        try {
            // Both the question and the bot name are URL-encoded as UTF-8; a null content is sent
            // as the text "null" through String.valueOf.
            url = "https://chatbot.api.service.example/minions/answer/get?ask=" + URLEncoder.encode(String.valueOf(message.content), "UTF-8") + "&botname=" + URLEncoder.encode(message.pattern, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        Logger2.log("yyy at", url);
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception error, final String response) {
                // Only the response text is checked; an error that comes with a non-empty response
                // still goes on to parsing.
                if (response == null || "".equals(response)) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }
                Logger2.print("yyy at" + response);
                AppController.getInstance().runOnUiThread(new DelayedTask() {
                    @Override
                    public void execute() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing err_no counts as -1, so it fails like any non-zero code.
                            if (jsonObject.optInt("err_no", -1) != 0) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                                return;
                            }
                            JSONObject result = jsonObject.getJSONObject("result");
                            String answer = result.getString("answer");
                            if ("".equals(answer) || answer == null) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                                return;
                            }
                            // The reply's sessionId is the asked bot's name and its pattern is
                            // userbot_<uid>, the reverse of the request's addressing; index -2
                            // matches pulled socket replies.
                            ChatMessage reply = new ChatMessage();
                            reply.index = -2;
                            reply.content = answer;
                            reply.pattern = "userbot_" + UserManager.getInstance().getUserId();
                            reply.sessionId = message.pattern;
                            WaTopicTipModel topicTipModel = new WaTopicTipModel("", "");
                            // The state JSON for a SESSION_CHATBOT session with that bot is set
                            // before buildCards runs.
                            reply.stateJson = SessionCardBuilder.buildSessionState("SESSION_CHATBOT", reply.sessionId, topicTipModel, null, "", 0L, 0L, false);
                            reply.buildCards();
                            listener.onMessageReply(message, reply);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }
                });

            }
        });

    }


    /**
     * Only failures are signalled here; answers go to the listener.
     */
    public interface FetchCallback {
        void onFailure();
    }

}
