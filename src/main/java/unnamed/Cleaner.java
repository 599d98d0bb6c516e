package unnamed;

import java.util.ArrayList;

/**
 * Clean-up work left for the end of the short-video activity: tasks added while a recording page
 * runs are run once, and forgotten, when the activity finishes.
 */
public class Cleaner {
    private static final ArrayList<Runnable> tasks = new ArrayList<>();

    public static synchronized void add(Runnable task) {
        tasks.add(task);
    }

    public static void clear() {
        ArrayList<Runnable> due;
        synchronized (Cleaner.class) {
            due = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (Runnable task : due) {
            task.run();
        }
    }
}
