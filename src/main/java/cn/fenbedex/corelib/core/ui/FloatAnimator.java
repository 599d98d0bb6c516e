package cn.fenbedex.corelib.core.ui;

import android.os.SystemClock;

/**
 * A value that runs linearly from one number to another over a duration, read by a view while
 * it draws. Reading it after the duration ends the run and tells the listener, which may start
 * the next run.
 */
public class FloatAnimator {

    public interface Listener {
        void onFinish();
    }

    private Listener listener;
    private float from;
    private float to;
    private long duration;
    private long startTime;
    private boolean running;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start(float from, float to, long duration) {
        this.from = from;
        this.to = to;
        this.duration = duration;
        this.startTime = SystemClock.uptimeMillis();
        this.running = true;
    }

    public boolean isRunning() {
        update();
        return running;
    }

    public float getValue() {
        update();
        if (!running) {
            return to;
        }
        float fraction = duration <= 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) duration);
        return from + (to - from) * fraction;
    }

    private void update() {
        if (running && SystemClock.uptimeMillis() - startTime >= duration) {
            running = false;
            if (listener != null) {
                listener.onFinish();
            }
        }
    }
}
