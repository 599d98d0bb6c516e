package unnamed;

import android.os.Looper;

/**
 * Thread checks for code that may run on either the main thread or a worker.
 */
public class ThreadUtils {

    public static boolean isOnBackgroundThread() {
        return Looper.myLooper() != Looper.getMainLooper();
    }
}
