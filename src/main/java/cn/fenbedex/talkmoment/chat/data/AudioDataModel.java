package cn.fenbedex.talkmoment.chat.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of a text, news, link or voice card: its type, title, text, description, link and
 * share URL, images, and for a voice message the audio (url, duration in seconds). toString
 * writes the fields back as the JSON they were read from.
 */
public class AudioDataModel {

    public String type = "";
    public String title = "";
    public String text = "";
    public String description = "";
    public String url = "";
    public String shareUrl = "";
    /** What plays the audio: its URL, or the local file while it is not uploaded (not written). */
    public String path = "";
    public int duration;
    public FireworksImageModel images = new FireworksImageModel(null);

    public AudioDataModel() {
    }

    public AudioDataModel(JSONObject json) {
        type = json.optString("type");
        title = json.optString("title");
        // null when the card has no text of its own (a news card then keeps its title)
        text = json.optString("text", null);
        description = json.optString("description", json.optString("desc"));
        url = json.optString("url");
        shareUrl = json.optString("share_url");
        path = json.optString("path", url);
        duration = json.optInt("duration");
        Object imageData = json.opt("images");
        if (imageData instanceof JSONArray || imageData instanceof JSONObject) {
            images = new FireworksImageModel(imageData.toString());
        }
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            put(json, "type", type);
            put(json, "title", title);
            put(json, "text", text);
            put(json, "description", description);
            put(json, "url", url);
            put(json, "share_url", shareUrl);
            if (duration > 0) {
                json.put("duration", duration);
            }
            if (images.getCount() > 0) {
                json.put("images", new JSONObject(images.toString()).getJSONArray("result"));
            }
        } catch (JSONException e) {
            // the fields written so far stay
        }
        return json.toString();
    }

    private static void put(JSONObject json, String key, String value) throws JSONException {
        if (value != null && !value.isEmpty()) {
            json.put(key, value);
        }
    }
}
