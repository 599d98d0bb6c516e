/*
 * A single shared instance watches one activity at a time: start registers lifecycle callbacks
 * with the application and a runnable with NetworkListener, and stop undoes both and clears all
 * state. Each callback ignores activities other than the watched one. The resumed flag, set on
 * resume and cleared on pause, is the state shared by the lifecycle callbacks and the network
 * runnable, so a network change only resumes the listener while the activity is in front.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hands the life-cycle steps of the main activity to a connection (LabSocket): onStart, onResume,
 * onStop and onDestroy as the activity passes them, and onResume again when the network comes
 * back while the activity is in front. Monitoring ends with the activity.
 */
public class ConnectionMonitor {
    /**
     * Created on first use; getInstance is synchronized so one instance is made.
     */
    private static ConnectionMonitor instance;

    private Activity activity;
    private LifecycleDispatcher.Listener listener;
    private boolean resumed;
    private Application.ActivityLifecycleCallbacks callbacks;

    /**
     * Fired by NetworkListener; it does nothing while the activity is paused or no listener is
     * set.
     */
    private final Runnable onNetwork = new Runnable() {
        @Override
        public void run() {
            if (resumed && listener != null) {
                listener.onResume();
            }
        }
    };

    public static synchronized ConnectionMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectionMonitor();
        }
        return instance;
    }

    public void start(Activity activity, LifecycleDispatcher.Listener listener) {
        // Undoes any earlier registration first, so a second start replaces the first watch rather
        // than adding another.
        stop();
        this.activity = activity;
        this.listener = listener;
        callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity a) {
                if (a == ConnectionMonitor.this.activity && ConnectionMonitor.this.listener != null) {
                    ConnectionMonitor.this.listener.onStart();
                }
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a == ConnectionMonitor.this.activity && ConnectionMonitor.this.listener != null) {
                    resumed = true;
                    ConnectionMonitor.this.listener.onResume();
                }
            }

            @Override
            public void onActivityPaused(Activity a) {
                if (a == ConnectionMonitor.this.activity) {
                    // Pausing only clears the flag; the listener is not called.
                    resumed = false;
                }
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (a == ConnectionMonitor.this.activity && ConnectionMonitor.this.listener != null) {
                    ConnectionMonitor.this.listener.onStop();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == ConnectionMonitor.this.activity) {
                    // The listener is read before stop clears it, so it still gets onDestroy after
                    // monitoring has ended.
                    LifecycleDispatcher.Listener last = ConnectionMonitor.this.listener;
                    stop();
                    if (last != null) {
                        last.onDestroy();
                    }
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
        NetworkListener.add(onNetwork);
    }

    private void stop() {
        // The check lets stop run before any start, when there is nothing to unregister.
        if (activity != null && callbacks != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        }
        NetworkListener.remove(onNetwork);
        activity = null;
        listener = null;
        callbacks = null;
        resumed = false;
    }
}
