/*
 * Repeats by having the wrapper runnable post itself again after each run.
 */
package com.welrerel.Hi1Music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval milliseconds on the main thread while running is set. The caller
 * posts runnable to start it and clears running (and removes the callback) to stop it.
 */
public class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    boolean running;
    /**
     * Read at each repost, so a change applies from the next delay.
     */
    long interval = 500;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task runs, so a task that clears running is not posted again.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
