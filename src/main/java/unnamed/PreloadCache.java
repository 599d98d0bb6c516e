package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Memory cache of media and pages loaded ahead of being shown; emptied when the main activity finishes.
 */
public class PreloadCache {
    private static final Map<String, Object> entries = new HashMap<>();

    public static synchronized void clear() {
        entries.clear();
    }
}
