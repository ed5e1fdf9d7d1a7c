/*
 * Plays a recorded multi-camera clip on at most two preview panes. onCreateView creates one
 * decoder output per camera on the render thread and blocks the UI thread on mBarrier until that
 * work is done, then builds a VideoDecoder with a per-frame duration taken from the metadata.
 * Playback starts on the first onStart, pauses in onStop, and onDestroyView stops the decoder and
 * then waits again for the render thread to release the surfaces. Decoder callbacks, the play
 * button and the scrub bar listener share three flags (scrubbing, user-paused, end reached) that
 * decide the button icon and whether the decoder resumes. The nested ScrubBar draws a track split
 * at a 0..1 position and reports begin, seek and end of a touch gesture.
 */
package io.qualetor.otgcamera.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCameraEGLSurface;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.util.FadeAnimator;
import io.qualetor.otgcamera.util.RenderThread;
import io.qualetor.otgcamera.video.VideoDecoder;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.File;

/** Plays back a recorded video clip on up to two video panes.
 *
 */
public class PlaybackFragment extends MainActivity.FragmentBase
        implements VideoDecoder.VideoNotification {

    private static final long playbackControlsDisplayInterval = 3000L;
    /**
     * Passed to the FadeAnimator that fades the playback controls container.
     */
    private static final long playbackControlsAnimationInterval = 200L;
    String mVideoFileName;
    VideoMetadata mMetadata;
    LinearLayout mVideoPaneLayout;
    USBCameraPreview[] mPlaybackPanes;
    ImageButton mPlayPauseButton;
    ScrubBar mScrubBar;
    VideoDecoder.USBCameraOutput[] mOutputs;
    VideoDecoder mDecoder;
    /**
     * True from onBeginScrubbing to onEndScrubbing; while set, decoder position updates do not
     * move the bar, end notifications are dropped and play button clicks are ignored.
     */
    boolean mIsScrubbing;
    /**
     * The user's play/pause choice, which the icon reflects; the decoder itself is also paused
     * while scrubbing without changing this flag.
     */
    boolean mDecoderIsPaused;
    /**
     * Set when the decoder reports the end and cleared by any seek; together with mDecoderIsPaused
     * it makes the next play click rewind to 0.
     */
    boolean mEndIsReached;
    FadeAnimator mControlsFadeAnimator;


    /** Specifies path to the video file & video metadata.
     *
     * @param videoFileName path to the video file.
     * @param metadata video metadata.
     */
    public void setVideoSource(String videoFileName, VideoMetadata metadata) {
        // Must be called before the view is created, because onCreateView reads mMetadata and
        // mVideoFileName without null checks.
        mVideoFileName = videoFileName;
        mMetadata = metadata;
    }


    // operation completion objects
    boolean mOperationCompleted;
    /**
     * Monitor for the handshake with the render thread; mOperationCompleted is written under it by
     * the render task and polled under it by the UI thread, both when creating and when releasing
     * the outputs.
     */
    final Object mBarrier = new Object();
    /**
     * Makes startPlayback run only on the first onStart after the view is created.
     */
    boolean mStartDecoderForTheFirstTime;


    /** Called to have the fragment instantiate its user interface view.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to.  The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     *
     * @return Return the View for the fragment's UI.
     */
    @Override
    public View onCreateView(
                LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_playback, container, false);
        // The state is reset each time the view is created, because a fragment instance can
        // outlive its view.
        mEndIsReached = false;
        mIsScrubbing = false;
        mDecoderIsPaused = false;
        mStartDecoderForTheFirstTime = true;
        mVideoPaneLayout = view.findViewById(R.id.playback_layout);
        mPlaybackPanes = new USBCameraPreview[] {
                view.findViewById(R.id.playback_pane1),
                view.findViewById(R.id.playback_pane2)};
        mPlayPauseButton = view.findViewById(R.id.playback_playpause);
        mScrubBar = view.findViewById(R.id.playback_scrub_bar);

        // configure landscape/portrait orientation
        Configuration configuration = getResources().getConfiguration();
        // Landscape places the two panes side by side, portrait stacks them.
        mVideoPaneLayout.setOrientation(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // configure video panes
        final int numberOfCameras = Math.min(mMetadata.mCameraFrameFormats.length, 2);

        RenderThread.startRenderThread();
        // Cleared before posting so the wait below cannot see a true left over from an earlier
        // handshake.
        mOperationCompleted = false;
        // EGL window surfaces are created on the render thread; each one wraps the target returned
        // by the pane's setExternalRenderer, sized to that camera's frame format.
        RenderThread.render(() -> {
            mOutputs = new VideoDecoder.USBCameraOutput[numberOfCameras];
            for (int i = 0; i < numberOfCameras; i++) {
                VideoDecoder.USBCameraOutput output = new VideoDecoder.USBCameraOutput();
                output.outputWidth = mMetadata.mCameraFrameFormats[i].mWidth;
                output.outputHeight = mMetadata.mCameraFrameFormats[i].mHeight;
                output.outputSurface = new USBCameraEGLSurface();
                output.outputSurface.createWindowSurface(mPlaybackPanes[i].setExternalRenderer(output.outputWidth, output.outputHeight));
                mOutputs[i] = output;
            }

            // signal completion
            synchronized (mBarrier) {
                mOperationCompleted = true;
                mBarrier.notify();
            }
        });

        // wait for completion
        synchronized (mBarrier) {
            try {
                // The loop also covers the case where the render task finished and notified before
                // this thread began waiting, since the flag is then already true.
                while (!mOperationCompleted) {
                    mBarrier.wait();
                }
            }
            catch (InterruptedException ex) {}
        }

        // set visibility for separate video panes
        mPlaybackPanes[0].setVisibility(numberOfCameras >= 1 ? View.VISIBLE : View.GONE);
        // The second pane is hidden when the clip has fewer than two cameras.
        mPlaybackPanes[1].setVisibility(numberOfCameras < 2 ? View.GONE : View.VISIBLE);

        // calculate frame duration in microseconds
        long frameDuration =
                (mMetadata.mNumberOfFrames < 2)
                        ? 1000000L / 30L
                        : mMetadata.mRunningTimeInNs / (mMetadata.mNumberOfFrames - 1) / 1000L;
        // The frame duration is in microseconds: the running time in ns is divided by the number
        // of frame intervals and then by 1000. For example, 10,000,000,000 ns over 301 frames
        // gives 300 intervals, 33,333,333 ns, which is 33,333 µs. With fewer than 2 frames there
        // is no interval, so 1/30 s (33,333 µs) is used.
        mDecoder = new VideoDecoder(new File(mVideoFileName), mOutputs, frameDuration);

        mScrubBar.setOnPositionChanged(new ScrubBar.PositionChanged() {
            @Override
            public void onBeginScrubbing() {
                if (mDecoder != null) {
                    // Pauses the decoder for the drag without touching mDecoderIsPaused, so the
                    // user's choice survives the gesture.
                    mDecoder.setPaused(true);
                }
                mIsScrubbing = true;
            }

            @Override
            public void onEndScrubbing() {
                if (mDecoder != null) {
                    // Resumes only if the user had not paused and the clip is not at its end.
                    if (!mDecoderIsPaused && !mEndIsReached) {
                        mDecoder.setPaused(false);
                    }
                }
                mIsScrubbing = false;
                // mEndIsReached can only be true here if the end came before the gesture and no
                // seek followed, for example a tap on the grip at the end; playback is then forced
                // to paused so the next click rewinds.
                if (mEndIsReached) {
                    mDecoderIsPaused = true;
                }
                setPlayState(!mDecoderIsPaused);
            }

            @Override
            public void onSeek(float position) {
                if (mDecoder != null) {
                    // A seek moves away from the end, so a later play click must not rewind.
                    mEndIsReached = false;
                    mDecoder.seekTo(position);
                }
            }
        });

        mPlayPauseButton.setOnClickListener((v) -> {
            // Ignored during a drag so the scrub listener alone controls the decoder.
            if (mIsScrubbing) {
                return;
            }
            if (mDecoderIsPaused) {
                if (mEndIsReached) {
                    // rewind back to the beginning
                    mDecoder.seekTo(0f);
                }
                mDecoder.setPaused(false);
            }
            else {
                mDecoder.setPaused(true);
            }
            // Toggled after the decoder call; the icon shows pause while playing.
            mDecoderIsPaused = !mDecoderIsPaused;
            setPlayState(!mDecoderIsPaused);
        });

        mControlsFadeAnimator = new FadeAnimator(view.findViewById(R.id.playback_controls), playbackControlsAnimationInterval);

        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Later starts after onStop do nothing, so the clip stays paused until the user presses
        // play.
        if (mStartDecoderForTheFirstTime) {
            mDecoder.startPlayback(this);
            mDecoderIsPaused = false;
            mEndIsReached = false;
            setPlayState(true);
	    mStartDecoderForTheFirstTime = false;
	}
    }

    @Override
    public void onStop() {
        // Marked as user-paused, so returning to the fragment does not resume on its own.
        mDecoder.setPaused(true);
        mDecoderIsPaused = true;
        setPlayState(false);
        super.onStop();
    }

    @Override
    public void onPositionChanged(float position) {
        // Posted to the UI thread because it touches a view; while the user drags, the bar follows
        // the finger rather than the decoder.
        runOnUiThread(()-> {
            if (!mIsScrubbing) {
                mScrubBar.setPosition(position);
            }
        });
    }

    @Override
    public void onEndReached() {
        runOnUiThread(() -> {
            // An end reported during a drag is dropped; the user's seek decides the state instead.
            if (!mIsScrubbing) {
                mEndIsReached = true;
                mDecoderIsPaused = true;
                setPlayState(false);
            }
        });
    }

    @Override
    public void onError() {

    }

    @Override
    public void onDestroyView() {
        // The decoder is stopped and released before the output surfaces it renders into are
        // released.
        mDecoder.stopPlayback();
        mDecoder.release();
        // release output surfaces
        mOperationCompleted = false;
        // Releasing the surfaces uses the same render-thread handshake as their creation, so the
        // view is torn down only after the GPU resources are gone.
        RenderThread.render(()-> {
            for (VideoDecoder.USBCameraOutput output : mOutputs) {
                output.outputSurface.release();
            }
            // Both panes are released, including a second pane that was hidden and left without an
            // output.
            mPlaybackPanes[0].releaseGPUResources();
            mPlaybackPanes[1].releaseGPUResources();
            mOutputs = null;

            // signal completion
            synchronized (mBarrier) {
                mOperationCompleted = true;
                mBarrier.notify();
            }
        });

        // wait for completion
        synchronized (mBarrier) {
            try {
                while (!mOperationCompleted) {
                    mBarrier.wait();
                }
            }
            catch (InterruptedException ex) {}
        }
        super.onDestroyView();
    }

    private void setPlayState(boolean isPlaying) {
        int resId = isPlaying ? R.drawable.playback_pause : R.drawable.playback_play;
        // Shows the pause icon while playing and the play icon otherwise.
        mPlayPauseButton.setImageResource(resId);
    }

    @Override
    public void onOrientationChanged(boolean isLandscape) {
        // Uses the same rule as onCreateView: landscape is horizontal.
        mVideoPaneLayout.setOrientation(isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    }

    // scrub bar
    public static class ScrubBar extends View {

        /**
         * Callbacks fired only from touch handling, never from setPosition.
         */
        public interface PositionChanged {
            // called when user begins scrubbing action
            void onBeginScrubbing();
            // called when user changes scrub bar position
            void onSeek(float position);
            // called when user ends scrubbing action
            void onEndScrubbing();
        }

        public ScrubBar(Context context) {
            super(context);
            init(context);
        }

        public ScrubBar(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        private Drawable mScrubBarLeft;
        private Drawable mScrubBarRight;
        private Drawable mGrip;
        private Drawable mGripPressed;
        private float mBarHeight;
        private float mBarCornerRadius;
        private float mGripRadius;
        private float mPosition;
        private boolean mIsGripped;
        private boolean mIsTrackingMovement;
        private PositionChanged mOnPositionChanged;

        /**
         * Loads the drawables and dimensions; the position starts at 0 with no listener.
         */
        void init(Context context) {
            Resources res = context.getResources();
            mScrubBarLeft = res.getDrawable(R.drawable.playback_scrub_bar_left);
            mScrubBarRight = res.getDrawable(R.drawable.playback_scrub_bar_right);
            mGrip = res.getDrawable(R.drawable.playback_grip);
            mGripPressed = res.getDrawable(R.drawable.playback_grip_pressed);
            mBarHeight = res.getDimension(R.dimen.playback_scrub_bar_visible_height);
            mBarCornerRadius = res.getDimension(R.dimen.playback_scrub_bar_corner_radius);
            mGripRadius = res.getDimension(R.dimen.playback_scrub_bar_grip_circle_radius);

            mPosition = 0f;
            mIsGripped = false;
            mIsTrackingMovement = false;
            mOnPositionChanged = null;
        }


        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            final float w = canvas.getWidth();
            final float h = canvas.getHeight();
            // There is no room for a track when two grip radii fill the width, so nothing is
            // drawn.
            if (mGripRadius >= (w - mGripRadius)) {
                return;
            }
            // Maps the position from 0..1 to the range [gripRadius, w - gripRadius]; for example,
            // w=200, grip radius 10 and position 0.5 give 0.5*180+10 = 100.
            final float trackPos = mPosition * (w - mGripRadius - mGripRadius) + mGripRadius;
            final float radius = mBarCornerRadius;
            // left
            final float hCenter = h / 2f;
            final float top = hCenter - (mBarHeight / 2f);
            // Both bar drawables share these bounds, which extend one corner radius past each end
            // of the track.
            mScrubBarLeft.setBounds((int) (mGripRadius - radius), (int)(top), (int) (w - mGripRadius + radius), (int) (top + mBarHeight));
            // REPLACE sets the clip outright rather than intersecting it, so the left drawable
            // shows only up to the grip and the right drawable only after it.
            canvas.clipRect(new RectF(0f, 0f, trackPos, h), Region.Op.REPLACE);
            mScrubBarLeft.draw(canvas);
            // right
            mScrubBarRight.setBounds((int) (mGripRadius - radius), (int)(top), (int) (w - mGripRadius + radius), (int) (top + mBarHeight));
            canvas.clipRect(new RectF(trackPos, 0f, w, h), Region.Op.REPLACE);
            mScrubBarRight.draw(canvas);
            // grip
            Drawable d = mIsGripped ? mGripPressed : mGrip;
            d.setBounds(
                    (int)(trackPos - mGripRadius),
                    (int)(hCenter - mGripRadius),
                    (int)(trackPos + mGripRadius),
                    (int)(hCenter + mGripRadius));
            // The clip is reset to the whole view so the grip circle is not cut by the previous
            // clip.
            canvas.clipRect(new RectF(0f, 0f, w, h), Region.Op.REPLACE);
            d.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int w = getWidth();
            // Same width guard as draw; returning false leaves the event unconsumed.
            if (mGripRadius >= (w - mGripRadius)) {
                return false;
            }
            final float trackStart = mGripRadius;
            final float trackLength = w - mGripRadius - trackStart;

            boolean needsRepaint = false;
            boolean seek = false;
            // The mask strips the pointer index bits, so only the action type is compared.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (!mIsGripped) {
                        mIsTrackingMovement = true;
                        mIsGripped = true;
                        if (mOnPositionChanged != null) {
                            mOnPositionChanged.onBeginScrubbing();
                        }
                        // jump to the touched position only when touching outside the grip
                        float trackPos = trackStart + trackLength * mPosition;
                        // A touch on the grip keeps the position; a touch elsewhere jumps to it.
                        // For example, with the grip at x=100 and radius 10, x=95 keeps the
                        // position and x=150 seeks.
                        if (event.getX() < (trackPos - mGripRadius) || event.getX() > (trackPos + mGripRadius)) {
                            seek = true;
                        }
                    }
                    needsRepaint = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (mIsGripped && mOnPositionChanged != null) {
                        mOnPositionChanged.onEndScrubbing();
                    }
                    // Cleared even when no gesture began, so the pressed grip image is dropped.
                    mIsGripped = false;
                    needsRepaint = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves with more than one pointer are ignored.
                    if (mIsTrackingMovement && event.getPointerCount() <= 1) {
                        needsRepaint = true;
                        seek = true;
                    }
            }
            if (seek) {
                // Converts x to a fraction of the track, clamped to 0..1; for example, w=200 and
                // grip radius 10 give x=55 → 45/180 = 0.25, and x=5 → 0.
                float position = Math.max(Math.min((event.getX() - trackStart) / trackLength, 1f), 0f);
                // onSeek fires only on a real change, so repeated moves at the same spot do not
                // seek again.
                if (position != mPosition) {
                    mPosition = position;
                    if (mOnPositionChanged != null) {
                        mOnPositionChanged.onSeek(mPosition);
                    }
                }
            }
            if (needsRepaint) {
                invalidate();
            }
            // Consumes every event once the bar is wide enough, so the view keeps receiving the
            // MOVE and UP events of the gesture.
            return true;
        }

        public void setOnPositionChanged(PositionChanged value) {
            mOnPositionChanged = value;
        }

        public void setPosition(float value) {
            // Clamps and repaints without calling the listener, so decoder updates never trigger a
            // seek.
            mPosition = Math.max(Math.min(value, 1f), 0f);
            invalidate();
        }
    }
}
