package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Memory cache of data loaded for pages (kept while the app runs); emptied when the main activity finishes.
 */
public class DataCache {
    private static final Map<String, Object> entries = new HashMap<>();

    public static synchronized void release() {
        entries.clear();
    }
}
