/*
 * Asks the system ActivityManager for its memory report and passes on its low-memory flag,
 * answering false when there is no app context or no service.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import cn.fenbedex.talkmoment.WaApplication;

/**
 * Whether the system reports that memory is low.
 */
public class MemoryState {

    public static boolean isLowMemory() {
        Context context = WaApplication.appContext;
        ActivityManager manager = context == null ? null
                : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Fills the info object in place; only its lowMemory flag is read.
        manager.getMemoryInfo(info);
        return info.lowMemory;
    }
}
