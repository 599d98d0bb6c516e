/*
 * Declares one conversion from a ChatMessage to a non-null JSONObject, which may throw
 * JSONException.
 */
package cn.fenbedex.talkmoment;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.talkmoment.chat.ChatMessage;

public interface JsonConverter {
	@NonNull
	JSONObject toJson(ChatMessage chatMessage) throws JSONException;
}
