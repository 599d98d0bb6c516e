package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named worker thread with its own message queue: tasks posted to it run there, one at a time.
 */
public class WorkHandler {

    private final Handler handler;

    public WorkHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean post(Runnable task) {
        return handler.post(task);
    }

    public boolean postDelayed(Runnable task, long delayMillis) {
        return handler.postDelayed(task, delayMillis);
    }
}
