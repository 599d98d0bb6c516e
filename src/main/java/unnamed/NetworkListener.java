package unnamed;

import java.util.ArrayList;

/**
 * Tells the tasks that wait for the network that it is usable again (NetWorkStateReceiver calls
 * onNetworkAvailable on each connectivity change that leaves a usable network).
 */
public class NetworkListener {
    private static final ArrayList<Runnable> tasks = new ArrayList<>();

    public static synchronized void add(Runnable task) {
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
    }

    public static synchronized void remove(Runnable task) {
        tasks.remove(task);
    }

    public static void onNetworkAvailable() {
        ArrayList<Runnable> copy;
        synchronized (NetworkListener.class) {
            copy = new ArrayList<>(tasks);
        }
        for (Runnable task : copy) {
            task.run();
        }
    }
}
