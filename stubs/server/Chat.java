// Stands in for the chat servers' endpoints behind the chat bar and the chat's cards: the faces
// (battle images) the bar's face panel searches and the bot room posts, and the GIF search over
// the posts' pictures by their words.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Chat implements Api.Endpoints {
    private final Api api;
    /** The faces, oldest first: {src, text}. */
    private final List<JSONObject> faces = new ArrayList<>();

    Chat(Api api) {
        this.api = api;
    }

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        switch (path) {
            case "/chatbot/image/battle/post": return postFace(p);
            case "/image/battle/search/by/text": return searchFaces(p);
            case "/lego/engine/neighbors": return neighbors(p);
            default: return null;
        }
    }

    /** A new face; answered with its src, as the image the room then shows. */
    private Api.Reply postFace(JSONObject p) throws JSONException {
        String src = p.optString("src");
        if (src.isEmpty()) {
            return Api.fail(1, "没有图片");
        }
        faces.add(new JSONObject().put("src", src).put("text", p.optString("text")));
        return new Api.Reply(200, new JSONObject().put("src", src));
    }

    /** The faces whose words or address hold the text (all for ""), newest first, each as an image card in R. */
    private Api.Reply searchFaces(JSONObject p) throws JSONException {
        String text = p.optString("text");
        JSONArray result = new JSONArray();
        for (int i = faces.size() - 1; i >= 0 && result.length() < p.optInt("limit", 100); i--) {
            JSONObject face = faces.get(i);
            if (face.getString("text").contains(text) || face.getString("src").contains(text)) {
                result.put(new JSONObject().put("R", new JSONObject().put("src", face.getString("src")).toString()));
            }
        }
        return Api.ok(result);
    }

    /**
     * The posts nearest to the words in C (a JSON array as text): those whose content holds one
     * of them, newest first, at most size; each with its content in R ("words||{image}").
     */
    private Api.Reply neighbors(JSONObject p) throws JSONException {
        JSONArray words = new JSONArray(p.optString("C", "[]"));
        JSONArray result = new JSONArray();
        for (int i = api.legos.size() - 1; i >= 0 && result.length() < p.optInt("size", 15); i--) {
            String content = api.legos.get(i).optString("R");
            for (int w = 0; w < words.length(); w++) {
                if (!words.optString(w).isEmpty() && content.contains(words.optString(w))) {
                    result.put(new JSONObject().put("R", content));
                    break;
                }
            }
        }
        return Api.ok(result);
    }
}
