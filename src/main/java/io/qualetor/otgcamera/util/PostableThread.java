package io.qualetor.otgcamera.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * A thread with its own message queue. stopThread ends it after the work already posted.
 */
public class PostableThread extends Thread {

    private final CountDownLatch mStarted = new CountDownLatch(1);
    private Handler mHandler;

    @Override
    public void run() {
        Looper.prepare();
        mHandler = new Handler(Looper.myLooper());
        mStarted.countDown();
        Looper.loop();
    }

    public void startThread() {
        start();
        try {
            mStarted.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void stopThread() {
        mHandler.getLooper().quitSafely();
        if (Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
