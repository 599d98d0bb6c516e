/*
 * Builds the JSON request body for chat sessions: the user id, the names of the bots from the
 * subclass's history list that are not muted, a context array holding the current message's text,
 * and a network marker on traffic networks. The parent requester hands this converter to its
 * session controller, and subclasses only supply getHistoryEntries.
 */
package unnamed;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.chatroom.ChatBot;

/**
 * 聊天上下文
 */
public abstract class ChatContextRequester extends AbstractChatRequester {

    public ChatContextRequester(ChatResponseListener listener) {
        super(listener);
    }

    @NonNull
    @Override
    public JSONObject toJson(ChatMessage chatMessage) throws JSONException {
        JSONArray allBotNames = new JSONArray();
        for (ChatBot chatEntry : getHistoryEntries()) {
            if (chatEntry.isMute()) {
                continue;
            }
            allBotNames.put(chatEntry.getName());
        }

        JSONArray contextArray = new JSONArray();
        appendContext(contextArray, chatMessage);

        JSONObject object = new JSONObject();
        object.put("uid", UserManager.getInstance().getUserId());
        object.put("botnames", allBotNames);
        object.put("context", contextArray);

        if (FeatureSwitch.getInstance().isTrafficNetwork()) {
            object.put("network", "TRAFFIC");
        }

        DebugLog.log("dev +++ body string " + object.toString());
        return object;
    }

    private void appendContext(JSONArray contextArray, ChatMessage chatMessage) throws JSONException {
        if (chatMessage == null) {
            return;
        }
        // Messages with index 0 are left out, so the context array stays empty for them; only a
        // non-empty text adds the single {asker, text} entry, with asker taken from sessionId.
        if (chatMessage.index == 0) {
            return;
        }

        String text = extractText(chatMessage);
        if (StringUtils.isEmpty(text)) {
            return;
        }

        String asker = chatMessage.sessionId;

        JSONObject object = new JSONObject();
        object.put("asker", asker);
        object.put("text", text);

        contextArray.put(object);
    }

    private String extractText(ChatMessage chatMessage) {
        String text;
        if (chatMessage.index == 0) {
            text = chatMessage.content;
        } else {
            ArrayList<ChatCard> chatCards = chatMessage.cards;
            if (chatCards == null || chatCards.isEmpty()) {
                text = (chatMessage.content);
            } else {
                // Card summaries are joined with no separator and null ones skipped: summaries
                // "Hi", null, "there" give "Hithere"; if all are null the text is empty and no
                // context is added.
                text = "";
                for (ChatCard chatCard : chatCards) {
                    if (chatCard.getSummary() != null) {
                        text += chatCard.getSummary();
                    }
                }
            }
        }

        return text;
    }

    /**
     * Supplies the bots whose names fill the "botnames" field; muted ones are excluded there.
     */
    protected abstract List<ChatBot> getHistoryEntries();
}
