package cn.fenbedex.corelib.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The core library's background thread pool. It is made on first use; {@link #shutdown} drops
 * the tasks that have not started and lets the next use make a new pool.
 */
public class CoreExecutor {

    private static ExecutorService executor;

    public static synchronized void execute(Runnable task) {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        executor.execute(task);
    }

    public static synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
