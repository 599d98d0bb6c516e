/*
 * Turns one raw chat string into display fields and orders messages for display. Text that is not
 * JSON becomes a "user_tip" marked not normal, with the raw text shown as is. JSON input supplies
 * "answer" and "legoegg_id". If the answer itself starts like a JSON object, its "text" goes into
 * nestedText and kind becomes 2; otherwise kind is 1. compareMessages places kind 2 after all
 * other kinds, and places normal before non-normal among the others.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.utils.ObjectUtils;

public class ChatMessage implements Comparable {

    public ChatMessage() {
    }

    public ChatMessage(String json) {
        raw = json;
        parseRaw();
    }

    private void parseRaw() {
        // A null raw leaves the defaults in place: normal true, kind 0, type and text null.
        if (raw == null) return;

        // anything that is not JSON is shown as a plain tip
        if (!ObjectUtils.isJson(raw)) {
            normal = false;
            text = raw;
            type = "user_tip";
        } else {
            try {
                JSONObject json = new JSONObject(raw);
                text = json.optString("answer");
                eggId = json.optInt("legoegg_id");

                // optString gives "" when "answer" is missing, so the startsWith check cannot fail
                // and kind becomes 1.
                if (text.startsWith("{")) {
                    kind = 2;
                    nestedText = extractText(text);
                } else {
                    kind = 1;
                }

                // type is set only when parsing finished without a JSONException.
                type = "user_egg";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private String extractText(String raw) {
        String result = null;
        try {
            JSONObject json = new JSONObject(raw);
            // The literal default is returned when "text" is missing; if the string cannot be
            // parsed at all, null is returned.
            result = json.optString("text", "呵呵");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // Passing anything other than a ChatMessage throws ClassCastException from this cast.
        return compareMessages((ChatMessage) another);
    }

    public int compareMessages(@NonNull ChatMessage another) {
        // Example: this kind 1 against another kind 2 gives -1, so this sorts first; swapping them
        // gives 1.
        if (another.kind == 2) {
            if (kind != 2) {
                return -1;
            }
        } else if (kind == 2) {
            return 1;
        } else if (normal && !another.normal) {
            return -1;
        } else if (another.normal && !normal) {
            return 1;
        }

        // Two kind 2 messages compare equal even when their normal flags differ.
        return 0;
    }

    public int eggId;
    public String type;
    public String text;
    public String raw;
    public String nestedText;
    public int kind;
    public boolean normal = true;
    public boolean pinned;
}
