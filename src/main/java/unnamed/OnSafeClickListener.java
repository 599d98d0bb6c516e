package unnamed;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops repeated taps: a click that comes within {@link #MIN_INTERVAL_MS}
 * of the last one it passed on is ignored, so a double tap opens one page or sends one request.
 * A listener made with {@code shared = true} counts that interval across all shared listeners,
 * so one quick double tap cannot trigger two of them either.
 */
public abstract class OnSafeClickListener implements View.OnClickListener {

    public static final long MIN_INTERVAL_MS = 500;

    private static long sharedLastClick;

    private final boolean shared;
    private long lastClick;

    public OnSafeClickListener() {
        this(false);
    }

    public OnSafeClickListener(boolean shared) {
        this.shared = shared;
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        long last = shared ? sharedLastClick : lastClick;
        if (last != 0 && now - last < MIN_INTERVAL_MS) {
            return;
        }
        if (shared) {
            sharedLastClick = now;
        } else {
            lastClick = now;
        }
        onSafeClick(v);
    }

    public abstract void onSafeClick(View v);
}
