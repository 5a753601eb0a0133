/*
 * Repeats a task on the main looper until stopped. start() schedules the first run 500 ms out, and
 * each run posts itself again 500 ms after the task returns, so one period is 500 ms plus the
 * task's own time. stop() clears the flag and drops any pending post.
 */
package com.mivorio.dev137436.app253349;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread from start() until stop(); a second start() while
 * running does nothing.
 */
public class BlinkTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, 500L);
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, 500L);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
