// Stands in for the topic server's keyword suggestions: the words of what the server holds (group
// names and the text of posts) that begin with what the user types.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

final class Topics implements Api.Endpoints {
    private final Api api;

    Topics(Api api) {
        this.api = api;
    }

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        return path.equals("/topic/lego/keywords/suggest") ? suggest(p.optString("prefix"), p.optInt("limit", 10)) : null;
    }

    /** Newest first; the answer repeats the prefix it was asked for. */
    private Api.Reply suggest(String prefix, int limit) throws JSONException {
        Set<String> words = new LinkedHashSet<>();
        for (int i = api.legos.size() - 1; i >= 0; i--) {
            words.add(api.legos.get(i).optString("R").split("\\|\\|")[0].trim());
        }
        for (Api.Group group : api.groups.values()) {
            words.add(group.info.optString("name"));
        }
        JSONArray keywords = new JSONArray();
        for (String word : words) {
            if (!prefix.isEmpty() && word.startsWith(prefix) && keywords.length() < limit) {
                keywords.put(word);
            }
        }
        return Api.ok(new JSONObject().put("prefix", prefix).put("keywords_list", keywords));
    }
}
