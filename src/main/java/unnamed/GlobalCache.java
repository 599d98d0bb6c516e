package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The app-wide memory cache (loaded user infos); cleared when the main activity finishes.
 */
public class GlobalCache {
    private static final Map<String, Object> entries = new HashMap<>();

    public static synchronized Object get(String key) {
        return entries.get(key);
    }

    public static synchronized void put(String key, Object value) {
        entries.put(key, value);
    }

    public static synchronized void clear() {
        entries.clear();
    }
}
