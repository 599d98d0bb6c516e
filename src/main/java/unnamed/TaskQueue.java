package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * The queue of tasks waiting to run on the main thread; the main activity clears it when it
 * finishes, so no queued task outlives it.
 */
public class TaskQueue {

    private static final TaskQueue instance = new TaskQueue();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static TaskQueue getInstance() {
        return instance;
    }

    /** Drops every task still waiting. */
    public void clear() {
        handler.removeCallbacksAndMessages(null);
    }
}
