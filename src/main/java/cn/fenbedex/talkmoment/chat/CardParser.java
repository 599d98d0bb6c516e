/*
 * Builds a ChatCardInfo from a raw card string. Subclasses decide which type and value they match,
 * and may override how the value is normalized and summarized. The base class parses the payload
 * as JSON into an audio data model, and invalid JSON gives a null payload.
 */
package cn.fenbedex.talkmoment.chat;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.talkmoment.chat.data.AudioDataModel;

public abstract class CardParser {
    String rawKey;
    Object cachedModel;

    public CardParser(String key) {
        rawKey = key;
    }

    protected Object parseModel(String value) {
        if (cachedModel != null) {
            return cachedModel;
        }
        try {
            JSONObject json = new JSONObject(value);
            return new AudioDataModel(json);
        } catch (JSONException e) {
        }
        return null;
    }

    public ChatCardInfo createInfo(String value) {
        ChatCardInfo info = new ChatCardInfo();
        info.key = rawKey;
        info.value = normalize(value);
        // The payload is parsed from the raw value, not the normalized one; summarize runs last so
        // it sees both value and payload already set.
        info.payload = parseModel(value);
        info.summary = summarize(info);
        info.createdAt = System.currentTimeMillis() ;
        return info;
    }

    protected String summarize(ChatCardInfo info) {
        return null;
    }

    protected String normalize(String value) {
        return value;
    }

    abstract boolean matchesType(String type, String value);
}
