package io.qualetor.otgcamera.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread after a delay, once or repeatedly, until cancelled. The timer
 * can be scheduled again after cancel.
 */
public class MainThreadTimer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void schedule(Runnable task, long delayMs) {
        mHandler.postDelayed(task, delayMs);
    }

    public void schedule(Runnable task, long delayMs, long periodMs) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                task.run();
                mHandler.postDelayed(this, periodMs);
            }
        }, delayMs);
    }

    public void cancel() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
