/*
 * Answers from the cache when it can, and otherwise merges requests: the first request for a key
 * opens a waiting list and sends one HTTP get, and later ones for the same key only join that
 * list. The response handler caches a good result, takes the list out of the map and answers each
 * listener once, with onLoaded or onError. LoadTask objects come from load and setKey.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the UserInfo of a user key ("userbot_&lt;uid&gt;", a uid or a bot name) from the user
 * endpoint once, keeps it in GlobalCache, and answers every listener waiting for that key.
 */
public class UserInfoLoader {
    private static final String URL = "https://api.example/user/app/get/user/by/uid?uid=";
    private static UserInfoLoader instance;

    private final Map<String, List<LoadTask.LoadListener>> waiting = new HashMap<>();

    /**
     * The context is not used; one loader is shared by every caller.
     */
    public static synchronized UserInfoLoader getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfoLoader();
        }
        return instance;
    }

    public static UserInfoLoader with(Context context) {
        return getInstance(context);
    }

    public LoadTask load(String key) {
        return new LoadTask(this, key);
    }

    public LoadTask setKey(String key) {
        return load(key);
    }

    void request(final String key, boolean force, LoadTask.LoadListener listener) {
        if (key == null || listener == null) {
            return;
        }
        Object cached = GlobalCache.get(cacheKey(key));
        // force skips the cached copy, yet still joins a request already running for the key.
        if (!force && cached instanceof UserInfo) {
            listener.onLoaded(key, (UserInfo) cached);
            return;
        }
        List<LoadTask.LoadListener> listeners = waiting.get(key);
        boolean running = listeners != null;
        if (!running) {
            listeners = new ArrayList<>();
            waiting.put(key, listeners);
        }
        listeners.add(listener);
        if (running) {
            return;
        }
        // "userbot_42" is sent as uid 42; any other key is sent as it is, URL-encoded.
        String uid = key.startsWith("userbot_") ? key.substring("userbot_".length()) : key;
        try {
            uid = URLEncoder.encode(uid, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        HttpClient.get(URL + uid, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String body) {
                UserInfo info = null;
                JSONObject json = e == null ? StringUtils.parseJsonObject(body) : null;
                // Only an answer with err_no 0 and a result object counts; a failure caches
                // nothing, so the next request tries again.
                if (json != null && json.optInt("err_no", -1) == 0 && json.optJSONObject("result") != null) {
                    info = new UserInfo();
                    info.parse(json.optJSONObject("result"));
                    GlobalCache.put(cacheKey(key), info);
                }
                // The list leaves the map before the listeners run, so a listener asking for the
                // same key again starts a new request.
                List<LoadTask.LoadListener> answered = waiting.remove(key);
                if (answered == null) {
                    return;
                }
                for (LoadTask.LoadListener one : answered) {
                    if (info != null) {
                        one.onLoaded(key, info);
                    } else {
                        one.onError();
                    }
                }
            }
        });
    }

    private static String cacheKey(String key) {
        return "user_info:" + key;
    }
}
