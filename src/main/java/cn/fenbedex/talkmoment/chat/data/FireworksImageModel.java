package cn.fenbedex.talkmoment.chat.data;

import android.net.Uri;

import cn.fenbedex.corelib.core.ResultCallback2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The images of an image card, parsed from its data: one image as an object
 * ({src, width, height, thumb, hd, title}), or a list as {result:[...]} (also read from "images"
 * or a bare array), with an optional description "desc". Each image is a map with at least "src",
 * "thumb" and "small" (whether the small variant is loaded), which the image views bind. A
 * local image waiting for its upload keeps its path as "native_src". toString writes the list
 * form, typed "image" or "multi_image".
 */
public class FireworksImageModel {

    /** The type of a model that holds images and opens in the image viewer. */
    public static final int TYPE_IMAGES = 999;

    public int type;
    /** The first image as JSON (its src and the rest) as parsed; the data itself when none. */
    public String content;
    public long legoId;
    public long trackId;

    private final ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    private String description;
    private ResultCallback2<Integer> updateCallback;

    public FireworksImageModel(String data) {
        content = data;
        if (data == null || data.trim().isEmpty()) {
            return;
        }
        try {
            String text = data.trim();
            if (text.startsWith("[")) {
                addAll(new JSONArray(text));
            } else {
                JSONObject json = new JSONObject(text);
                description = json.has("desc") ? json.optString("desc") : null;
                JSONArray list = json.optJSONArray("result");
                if (list == null) {
                    list = json.optJSONArray("images");
                }
                if (list != null) {
                    addAll(list);
                } else {
                    add(json);
                }
            }
        } catch (JSONException e) {
            // not image data: no images
        }
        content = items.isEmpty() ? data : new JSONObject(items.get(0)).toString();
        updateType();
    }

    private void addAll(JSONArray list) {
        for (int i = 0; i < list.length(); i++) {
            Object one = list.opt(i);
            if (one instanceof JSONObject) {
                add((JSONObject) one);
            } else if (one instanceof String) {
                HashMap<String, Object> item = newItem();
                item.put("src", one);
                items.add(item);
            }
        }
    }

    private void add(JSONObject json) {
        String src = json.optString("src", json.optString("source", json.optString("url", "")));
        String nativeSrc = json.optString("native_src", "");
        if (src.isEmpty() && nativeSrc.isEmpty()) {
            return;
        }
        HashMap<String, Object> item = newItem();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value != null && value != JSONObject.NULL) {
                item.put(key, value);
            }
        }
        item.put("src", src.isEmpty() ? nativeSrc : src);
        item.put("thumb", json.optString("thumb", ""));
        item.put("small", json.optBoolean("small", false));
        items.add(item);
    }

    private static HashMap<String, Object> newItem() {
        HashMap<String, Object> item = new HashMap<>();
        item.put("src", "");
        item.put("thumb", "");
        item.put("small", false);
        return item;
    }

    private void updateType() {
        type = items.isEmpty() ? 0 : TYPE_IMAGES;
    }

    private String string(int index, String key) {
        if (index < 0 || index >= items.size()) {
            return "";
        }
        Object value = items.get(index).get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private int number(int index, String key) {
        try {
            return Integer.parseInt(string(index, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getCount() {
        return items.size();
    }

    public int count() {
        return getCount();
    }

    public int size() {
        return getCount();
    }

    /** The URL of the image at index ("" past the end). */
    public String get(int index) {
        return getUrl(index);
    }

    public String getUrl(int index) {
        return string(index, "src");
    }

    /** The URL of the first image, or "". */
    public String getUrl() {
        return getUrl(0);
    }

    /** The HD URL of the image when hd is asked for and there is one, else its URL. */
    public String getUrl(int index, boolean hd) {
        String hdUrl = getHdUrl(index);
        return hd && !hdUrl.isEmpty() ? hdUrl : getUrl(index);
    }

    public String getImageUrl(int index, boolean hd) {
        return getUrl(index, hd);
    }

    public String getSourceUrl(int index, boolean hd) {
        return getUrl(index, hd);
    }

    public String getSource(int index) {
        return getUrl(index);
    }

    public String getHdUrl(int index) {
        return string(index, "hd");
    }

    /** The thumbnail of the first image, or "". */
    public String getThumb() {
        return string(0, "thumb");
    }

    public int getWidth(int index) {
        return number(index, "width");
    }

    public int getHeight(int index) {
        return number(index, "height");
    }

    /** The description of the card (its text), or null. */
    public String getTitle() {
        return description;
    }

    public String getTitle(int index) {
        String title = string(index, "title");
        return title.isEmpty() && description != null ? description : title;
    }

    /** The name to save the image under: its title, else the last part of its URL. */
    public String getImageName(int index) {
        String title = string(index, "title");
        if (!title.isEmpty()) {
            return title;
        }
        String name = Uri.parse(getUrl(index)).getLastPathSegment();
        return name == null ? "" : name;
    }

    /** What the viewer reports on closing: the description, else the first URL. */
    public String getEventContent() {
        return description != null ? description : getUrl(0);
    }

    /** The map an image view binds (src, thumb, small, ...); empty past the end. */
    public Map getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : newItem();
    }

    public Map getParams(int index) {
        return getItem(index);
    }

    public boolean isSmall(int index) {
        return Boolean.TRUE.equals(getItem(index).get("small"));
    }

    /** Whether the small variants are loaded, for every image. */
    public void setSmall(boolean small) {
        for (HashMap<String, Object> item : items) {
            item.put("small", small);
        }
    }

    /** A small variant is pending while it is asked for instead of the original. */
    public boolean isPending(int index) {
        return isSmall(index);
    }

    public void setPending(boolean pending) {
        setSmall(pending);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Shows a local image until its upload gives it a URL. */
    public void setLocalPath(String path) {
        HashMap<String, Object> item = first();
        item.put("native_src", path);
        item.put("src", path);
        item.put("thumb", path);
    }

    /** The uploaded URL of the first image; whoever waits for updates hears of it. */
    public void setUrl(String url) {
        HashMap<String, Object> item = first();
        item.put("src", url);
        item.put("thumb", "");
        item.remove("native_src");
        notifyUpdate(0);
    }

    public void setRemoteUrl(String url) {
        setUrl(url);
    }

    private HashMap<String, Object> first() {
        if (items.isEmpty()) {
            items.add(newItem());
            updateType();
        }
        return items.get(0);
    }

    /** Appends the images of another model. */
    public void merge(FireworksImageModel other) {
        if (other == null) {
            return;
        }
        items.addAll(other.items);
        updateType();
    }

    /**
     * The data with the first image's size set, for a card that learned it from the loaded image;
     * null when the size was known already.
     */
    public String getSizedUrl(int width, int height) {
        if (items.isEmpty() || (getWidth(0) == width && getHeight(0) == height)) {
            return null;
        }
        items.get(0).put("width", width);
        items.get(0).put("height", height);
        return toString();
    }

    public void setCallback(ResultCallback2<Integer> callback) {
        updateCallback = callback;
    }

    public void setOnUpdateCallback(ResultCallback2<Integer> callback) {
        setCallback(callback);
    }

    /**
     * Asks for the image: the callback hears 0 at once when it has a URL, else 0 once the upload
     * sets it.
     */
    public void fetchImage(ResultCallback2<Integer> callback) {
        setCallback(callback);
        if (!getUrl(0).isEmpty() && !items.get(0).containsKey("native_src")) {
            notifyUpdate(0);
        }
    }

    private void notifyUpdate(int result) {
        if (updateCallback != null) {
            updateCallback.onResult(result);
        }
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            JSONArray list = new JSONArray();
            for (HashMap<String, Object> item : items) {
                list.put(new JSONObject(item));
            }
            json.put("type", items.size() > 1 ? "multi_image" : "image");
            json.put("result", list);
            if (description != null) {
                json.put("desc", description);
            }
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
