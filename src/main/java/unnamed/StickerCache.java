package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Memory cache of stickers loaded for the chat bar; emptied when the main activity finishes.
 */
public class StickerCache {
    private static final Map<String, Object> entries = new HashMap<>();

    public static synchronized void release() {
        entries.clear();
    }
}
