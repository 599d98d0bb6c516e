package unnamed;

/**
 * The life-cycle steps the app's connection monitor hands on (LabSocket connects and
 * disconnects on them).
 */
public class LifecycleDispatcher {

    public interface Listener {
        void onStart();

        void onResume();

        void onStop();

        void onDestroy();
    }
}
