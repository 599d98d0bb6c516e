package cn.fenbedex.corelib.core;

/**
 * A task posted to a thread or run later. Callers grew five names for its body (run, execute,
 * runTask, safeRun, onReady); a task overrides the one it uses, and calling any of the names
 * (or posting it as a Runnable) runs that body.
 */
public abstract class DelayedTask implements Runnable {

    @Override
    public void run() {
        execute();
    }

    public void execute() {
        runTask();
    }

    public void runTask() {
        safeRun();
    }

    public void safeRun() {
        onReady();
    }

    public void onReady() {
        run();
    }
}
