package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

/**
 * Hands the pictures picked for the main activity to the views waiting on the event bus: a path
 * alone, or (session flag, path) for the view that asked under that flag. A result is posted on
 * the main thread's next turn, once the activity is back in front; {@link #clear()} drops those
 * not delivered yet.
 */
public class PictureResultDispatcher {

    private static final PictureResultDispatcher instance = new PictureResultDispatcher();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static PictureResultDispatcher getInstance() {
        return instance;
    }

    public void dispatchPath(String path) {
        post(path);
    }

    public void dispatchPair(Pair pair) {
        post(pair);
    }

    private void post(final Object result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post(result);
            }
        });
    }

    public void clear() {
        handler.removeCallbacksAndMessages(null);
    }
}
