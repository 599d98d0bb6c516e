package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's usage analytics: named events, activity resumes and pauses, card views and timed
 * views (a page or a video from start to end, with their duration) are written to the debug log;
 * the analytics SDK has no service here. Nothing is recorded while {@link #disabled} is set.
 */
public class EventTracker {

    /** When true, no event is sent and the usage-time reports of WaMainActivity are skipped. */
    public static boolean disabled = false;

    private static EventTracker instance;

    /** The start of each timed view, keyed by the object that started it. */
    private final Map<Object, Timing> timings = new HashMap<>();

    private static class Timing {
        final long uid;
        final Object id;
        final long startTime;

        Timing(long uid, Object id, long startTime) {
            this.uid = uid;
            this.id = id;
            this.startTime = startTime;
        }
    }

    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public void onEvent(Context context, String eventId) {
        onEvent(context, eventId, null);
    }

    public void onEvent(Context context, String eventId, String label) {
        if (disabled || context == null || eventId == null) {
            return;
        }
        Logger2.log("EventTracker", eventId + (label == null ? "" : " " + label));
    }

    public void track(Context context, String eventId) {
        onEvent(context, eventId);
    }

    public void trackEvent(Context context, String eventId) {
        onEvent(context, eventId);
    }

    public void report(Context context, String eventId) {
        onEvent(context, eventId);
    }

    public void trackWithLabel(Context context, String eventId, String label) {
        onEvent(context, eventId, label);
    }

    /** Sent once, by whichever start view first sees the first start. */
    public void onFirstStart(Context context) {
        onEvent(context, "first_start");
    }

    public void onActivityCreate(Activity activity) {
        Logger2.log("EventTracker", "create " + activity.getClass().getSimpleName());
    }

    public void onActivityResume(Activity activity) {
        if (!disabled) {
            Logger2.log("EventTracker", "resume " + activity.getClass().getSimpleName());
        }
    }

    public void onActivityPause(Activity activity) {
        if (!disabled) {
            Logger2.log("EventTracker", "pause " + activity.getClass().getSimpleName());
        }
    }

    /** Starts timing a view under key; a second start under the same key restarts it. */
    public synchronized void trackStart(Object key, long uid, Object id) {
        if (key == null) {
            return;
        }
        timings.put(key, new Timing(uid, id, SystemClock.elapsedRealtime()));
    }

    public void startPageTrack(Object key, long uid, Object id) {
        trackStart(key, uid, id);
    }

    /** Ends the timing under key and logs how long the view lasted; unknown keys are ignored. */
    public synchronized void trackEnd(Object key) {
        Timing timing = timings.remove(key);
        if (timing == null || disabled) {
            return;
        }
        long duration = SystemClock.elapsedRealtime() - timing.startTime;
        Logger2.log("EventTracker", "view id=" + timing.id + " uid=" + timing.uid + " duration=" + duration);
    }

    public void endPageTrack(Object key) {
        trackEnd(key);
    }

    public void removeListener(Object key) {
        trackEnd(key);
    }

    public void logCardClick(Object card, long uid, long legoId) {
        if (!disabled) {
            Logger2.log("EventTracker", "card click lego=" + legoId + " uid=" + uid);
        }
    }

    public void logCardView(Object card) {
        if (!disabled) {
            Logger2.log("EventTracker", "card view " + card);
        }
    }

    /** Drops the timings still open; called when the main activity finishes. */
    public synchronized void release() {
        timings.clear();
    }
}
