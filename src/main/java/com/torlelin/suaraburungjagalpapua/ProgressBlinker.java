/*
 * Repeats a task by having a Runnable post itself again on a Handler, with a running flag so that
 * a second start does not queue a second chain of ticks.
 */
package com.torlelin.suaraburungjagalpapua;

import android.os.Handler;

/**
 * Runs a task every half second, from start until stop, on the thread that made it.
 */
public class ProgressBlinker {
    private static final int INTERVAL_MILLISECS = 500;

    /**
     * Handler() binds to the Looper of the thread that builds this object, so that thread needs
     * one, and every tick runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable tick;
    private boolean running;

    public ProgressBlinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLISECS);
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run is immediate, and each run then schedules the next one 500 ms later.
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending tick ends the chain, since only a tick posts the next one.
        handler.removeCallbacks(tick);
    }
}
