package unnamed;

import cn.fenbedex.talkmoment.debug.list.WaBaseDebugItem;

/**
 * Receives the debug items AppEnvironment dispatches.
 */
public interface DebugListener {
    void onDebugItem(WaBaseDebugItem item);
}
