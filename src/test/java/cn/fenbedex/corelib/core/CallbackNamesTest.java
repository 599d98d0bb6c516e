package cn.fenbedex.corelib.core;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Callers implement and call the core callbacks under different names; each call must reach the
 * body the implementation gave, exactly once.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackNamesTest {

    private final List<String> log = new ArrayList<>();

    @Test
    public void delayedTaskRunsItsBodyUnderEveryName() {
        DelayedTask[] tasks = {
                new DelayedTask() { @Override public void run() { log.add("run"); } },
                new DelayedTask() { @Override public void execute() { log.add("execute"); } },
                new DelayedTask() { @Override public void runTask() { log.add("runTask"); } },
                new DelayedTask() { @Override public void safeRun() { log.add("safeRun"); } },
                new DelayedTask() { @Override public void onReady() { log.add("onReady"); } },
        };
        Handler main = new Handler(Looper.getMainLooper());
        for (DelayedTask task : tasks) {
            main.post(task);
        }
        ShadowLooper.idleMainLooper();
        tasks[0].execute();
        tasks[1].onReady();
        tasks[2].run();
        assertEquals(List.of("run", "execute", "runTask", "safeRun", "onReady", "run", "execute", "runTask"), log);
    }

    @Test
    public void resultAndErrorCallbacksMeetAcrossForms() {
        Exception failure = new Exception("x");
        ErrorCallback onComplete = new ErrorCallback() {
            @Override public void onComplete(Exception e) { log.add("complete:" + (e == failure)); }
        };
        onComplete.onResult(failure);
        onComplete.onError(null);
        // One that overrides no name takes the report and ends it.
        new ErrorCallback() { }.onResult(failure);

        // A single-form callback handed to code that reports (error, result) gets the result.
        ResultCallback<String> single = new ResultCallback2<String>() {
            @Override public void onResult(String s) { log.add("single:" + s); }
        };
        single.onResult(failure, "a");

        // A pair-form callback called with the result alone sees no error.
        ResultCallback<String> pair = new ResultCallback<String>() {
            @Override public void onResult(Exception e, String s) { log.add("pair:" + e + ":" + s); }
        };
        pair.onResult("b");

        // An onData callback handed on as a ResultCallback2 or a (error, result) callback.
        DataCallback<String> data = new DataCallback<String>() {
            @Override public void onData(String s) { log.add("data:" + s); }
        };
        data.onResult("c");
        data.onResult(null, "d");

        PairCallback<String, Integer> loaded = new PairCallback<String, Integer>() {
            @Override public void onLoaded(String s, Integer n) { log.add("loaded:" + s + n); }
        };
        loaded.onResult("e", 1);

        assertEquals(List.of("complete:true", "complete:false", "single:a", "pair:null:b",
                "data:c", "data:d", "loaded:e1"), log);
    }
}
