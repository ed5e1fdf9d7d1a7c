package io.qualetor.otgcamera.util;

import android.view.View;

/**
 * Fades a view in and out over the given interval. isVisible tells whether it was last shown or
 * hidden, even while the fade still runs.
 */
public class FadeAnimator {

    private final View mView;
    private final long mAnimationInterval;
    private final MainThreadTimer mHideTimer = new MainThreadTimer();
    private boolean mIsVisible;

    public FadeAnimator(View view, long animationInterval) {
        mView = view;
        mAnimationInterval = animationInterval;
        mIsVisible = view.getVisibility() == View.VISIBLE;
    }

    public void show() {
        mHideTimer.cancel();
        mIsVisible = true;
        mView.animate().cancel();
        mView.setVisibility(View.VISIBLE);
        mView.animate().alpha(1f).setDuration(mAnimationInterval);
    }

    /** Shows the view, then hides it again after displayIntervalMs. */
    public void show(long displayIntervalMs) {
        show();
        mHideTimer.schedule(this::hide, displayIntervalMs);
    }

    public void hide() {
        mHideTimer.cancel();
        mIsVisible = false;
        mView.animate().cancel();
        mView.animate().alpha(0f).setDuration(mAnimationInterval).withEndAction(() -> {
            if (!mIsVisible) {
                mView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void hideInstantly() {
        mHideTimer.cancel();
        mIsVisible = false;
        mView.animate().cancel();
        mView.setAlpha(0f);
        mView.setVisibility(View.INVISIBLE);
    }

    public boolean isVisible() {
        return mIsVisible;
    }
}
