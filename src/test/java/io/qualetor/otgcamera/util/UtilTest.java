/*
 * Tests MainThreadTimer, FadeAnimator and PostableThread under Robolectric. The main looper's
 * clock is moved forward with idleFor instead of waiting in real time, so the counts and
 * visibility checks at given times are exact.
 */
package io.qualetor.otgcamera.util;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private static void idleFor(long ms) {
        // Runs every main-looper task that falls due within that many milliseconds, moving the
        // clock along.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void cancelledTimerNoLongerRunsAndCanBeScheduledAgain() {
        MainThreadTimer timer = new MainThreadTimer();
        AtomicInteger runs = new AtomicInteger();
        // A delay of 500 and a period of 500 fire at 500, 1000 and 1500 ms, so 1600 ms gives 3
        // runs.
        timer.schedule(runs::incrementAndGet, 500, 500);
        idleFor(1600);
        assertEquals(3, runs.get());
        timer.cancel();
        idleFor(2000);
        assertEquals(3, runs.get());
        // A one-shot schedule after cancel still runs: 100 ms later the count is 4.
        timer.schedule(runs::incrementAndGet, 100);
        idleFor(1000);
        assertEquals(4, runs.get());
    }

    @Test
    public void fadeAnimatorShownForAWhileHidesAgain() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View view = new View(activity);
        activity.setContentView(view);
        view.setVisibility(View.INVISIBLE);
        FadeAnimator animator = new FadeAnimator(view, 200);
        assertFalse(animator.isVisible());
        animator.show(3000);
        assertTrue(animator.isVisible());
        assertEquals(View.VISIBLE, view.getVisibility());
        // Still visible at 2900 ms. By 3900 ms in all, past the 3000 ms asked for, the view is
        // hidden again.
        idleFor(2900);
        assertEquals(View.VISIBLE, view.getVisibility());
        idleFor(1000);
        assertFalse(animator.isVisible());
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void stoppedThreadFinishesWhatWasPostedFirst() {
        PostableThread thread = new PostableThread();
        thread.startThread();
        List<Integer> done = new ArrayList<>();
        for (int i = 0; i < 3; ++i) {
            int task = i;
            // Each task sleeps 20 ms, so all three are still queued or running when stopThread is
            // called.
            thread.post(() -> {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                done.add(task);
            });
        }
        thread.stopThread();
        // Read straight after stopThread with no wait, so stopThread returns only after every
        // posted task has run, in posting order.
        assertEquals(List.of(0, 1, 2), done);
        assertFalse(thread.isAlive());
    }
}
