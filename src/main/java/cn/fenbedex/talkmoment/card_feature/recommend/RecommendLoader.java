/*
 * Posts a chat message to the recommendation endpoint and reports the parsed cards to a
 * RecommendCallback. The loading flag is true when idle: requestRecommend clears it and a matching
 * response sets it back. Calls made while a request is pending, refresh included, therefore return
 * early. refresh repeats the request for the last message. toJson builds the body from the stored
 * chatModel field, which requestRecommend sets before it posts.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.JsonConverter;
import cn.fenbedex.talkmoment.chat.ChatMessage;

import unnamed.ChatSessionLoader;
import unnamed.HttpClient;
import unnamed.StringUtils;
import unnamed.UrlUtils;

public class RecommendLoader implements JsonConverter {

    private RecommendCallback callback;
    private ChatMessage chatModel;
    private boolean loading = true;

    private String lastResponse;

    public RecommendLoader(@NonNull RecommendCallback callback) {
        this.callback = callback;
    }

    public void requestRecommend(ChatMessage model) {
        if (!loading) {
            return;
        }
        loading = false;
        chatModel = model;

        try {
            HttpClient.postJson(UrlUtils.getRecommendUrl(), toJson(chatModel).toString(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception error2, String response) {
                    // Drops a response that belongs to a message other than the latest one.
                    if (model != chatModel) {
                        return;
                    }
                    // Returning here leaves loading false, so later requestRecommend calls return
                    // early.
                    if (callback == null) {
                        return;
                    }
                    loading = true;

                    // An error, a body with no sessions, or a parse that yields no cards all go to
                    // onError. Only a non-empty list is kept as lastResponse and delivered.
                    if (error2 != null || ChatSessionLoader.hasNoSessions(response)) {
                        callback.onError();
                        return;
                    }
                    final ArrayList<RecommendCard> recommends = ChatSessionLoader.parseRecommendations(response);
                    if (recommends == null || recommends.isEmpty()) {
                        callback.onError();
                        return;
                    }

                    lastResponse = response;

                    boolean specialHot = false;
                    if (chatModel != null) {
                        // The hot-list flag is true only when the message index is -4.
                        specialHot = chatModel.index == -4;
                    }
                    if (callback != null) callback.onLoaded(recommends, specialHot);
                }
            });
        } catch (JSONException e) {
        }
    }

    @NonNull
    @Override
    public JSONObject toJson(ChatMessage model) throws JSONException {
        JSONObject data = new JSONObject();
        JSONArray context = new JSONArray();
        // The context array gets one entry only when both the message text and the session id are
        // non-empty. Otherwise it is sent empty, alongside the uid.
        if (chatModel != null) {
            if (!StringUtils.isAnyEmpty(new String[]{chatModel.content, chatModel.sessionId})) {
                JSONObject message = new JSONObject();
                message.put("text", chatModel.content);
                message.put("asker", chatModel.sessionId);
                context.put(message);
            }

        }
        data.put("uid", AppPrefs.getUid());
        data.put("context", context);

        return data;
    }

    public void refresh() {
        requestRecommend(chatModel);
    }

    public void setCallback(RecommendCallback callback) {
        this.callback = callback;
    }

    public String getLastResponse() {
        return lastResponse;
    }
}
