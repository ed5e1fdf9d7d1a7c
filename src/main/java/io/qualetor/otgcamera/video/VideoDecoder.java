/*
 * Decodes the first video track of a file with MediaCodec into a SurfaceTexture, then cuts each
 * decoded frame into equal vertical strips and draws each strip to its own EGL output surface. The
 * constructor reads the track metadata and blocks until the render thread has built the GL
 * texture, SurfaceTexture and decoder Surface. startPlayback then runs run() on a separate decoder
 * thread, and its loop feeds samples, paces output by presentation time against the system clock,
 * and serves pause, stop and seek requests. These requests come in through mStateSync and
 * mSeekRequest. Each frame the codec renders raises onFrameAvailable, which hands texture update
 * and strip drawing to RenderThread. release stops playback and tears the surfaces down on that
 * same thread.
 */
package io.qualetor.otgcamera.video;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import io.qualetor.otgcamera.camera.USBCameraEGLSurface;
import io.qualetor.otgcamera.camera.USBCameraTexture;
import io.qualetor.otgcamera.util.PostableThread;
import io.qualetor.otgcamera.util.RenderThread;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class VideoDecoder implements SurfaceTexture.OnFrameAvailableListener, Runnable {

    /**
     * Callbacks are made from the decoder thread, and onPositionChanged receives the offset from
     * the first frame divided by the track duration.
     */
    public interface VideoNotification {
        void onPositionChanged(float position);
        void onEndReached();
        void onError();
    }

    /**
     * One destination for a strip of the frame, where outputWidth and outputHeight become the GL
     * viewport when that strip is drawn.
     */
    public static class USBCameraOutput {
        public USBCameraEGLSurface outputSurface;
        public int outputWidth;
        public int outputHeight;
    }

    /**
     * Reused for every dequeueOutputBuffer call inside playLoop.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    private File mVideoFile;

    private Surface mDecoderSurface;
    private SurfaceTexture mDecoderSurfaceTexture;
    private USBCameraTexture mDecoderTexture;

    private USBCameraOutput[] mOutputs;

    private VideoNotification mVideoNotification;

    private PostableThread mDecoderThread;

    private int mVideoTrackIndex;
    private int mWidth;
    private int mHeight;

    private long mVideoTrackDurationUs;

    /**
     * Parallel to mOutputs, so entry i holds the texture coordinates of the strip drawn to
     * mOutputs[i]; setOutputs rebuilds it.
     */
    private FloatBuffer[] mTexCoordFloatBuffers;

    /**
     * Pending seek target in microseconds relative to the first decoded frame, where -1 means
     * none; readers take it with getAndSet(-1) so each request is handled once.
     */
    private AtomicLong mSeekRequest = new AtomicLong(-1);

    /**
     * Handshake between the calling thread and the render thread, with mDecoderSurface being
     * non-null after setup and null after release as the wait condition.
     */
    private final Object mBarrier = new Object();
    /**
     * Guards the pause, stop and seek flags and wakes the loop's timed and pause waits when any of
     * them changes.
     */
    private final Object mStateSync = new Object();

    private boolean mIsInitialized = false;
    private boolean mIsDecoding = false;
    private boolean mIsStopRequested;
    private boolean mIsPaused;

    /**
     * Drives the seek heuristics, where a jump of at least 20 frames forces an extractor seek and
     * half a frame is the tolerance for reaching a seek target.
     */
    private long mAvgFrameDurationUs;


    /**
     * setOutputs runs first so the strip coordinates exist before any frame can arrive, and the
     * constructor returns only once the decoder surface exists.
     */
    public VideoDecoder(File videoFile, USBCameraOutput[] outputs, long avgFrameDurationUs) {

        setOutputs(outputs);

        mVideoFile = videoFile;
        mAvgFrameDurationUs = avgFrameDurationUs;

        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(videoFile.getPath());

            // False when no video track is found, in which case mWidth and mHeight keep their
            // defaults for the surface setup below.
            mIsInitialized = retrieveVideoParameters(extractor);

            RenderThread.startRenderThread();
            // The texture and SurfaceTexture are created on the render thread so they belong to
            // its GL context.
            RenderThread.render(() -> setupOutputSurface(mWidth, mHeight));

            // Wait until the surface is set up
            synchronized (mBarrier) {
                // Looping guards against spurious wakeups, and the notify comes from
                // setupOutputSurface.
                while (mDecoderSurface == null) {
                    mBarrier.wait();
                }
            }

        } catch (IOException | InterruptedException e) {
            //TODO: notify error
        } finally {
            if (extractor != null) {
                // This extractor only supplies metadata, and run() opens its own extractor for
                // decoding.
                extractor.release();
            }
        }

    }

    /**
     * Ignores interrupts and keeps waiting, so the method returns only after releaseOutputSurface
     * has nulled mDecoderSurface on the render thread.
     */
    public void release() {
        if (mIsDecoding) {
            stopPlayback();
        }
        RenderThread.render(this::releaseOutputSurface);

        // Wait until the surface is released
        synchronized (mBarrier) {
            while (mDecoderSurface != null) {
                try {
                    mBarrier.wait();
                } catch (InterruptedException e) {
                    // Do nothing, keep looping
                }
            }
        }
    }


    public boolean isInitialized() {
        return mIsInitialized;
    }



    /**
     * Picks the first track whose MIME type starts with "video/", then records its index, duration
     * and size.
     */
    private boolean retrieveVideoParameters(MediaExtractor extractor) {
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                mVideoTrackIndex = i;
                extractor.selectTrack(mVideoTrackIndex);
                mVideoTrackDurationUs = format.getLong(MediaFormat.KEY_DURATION);
                mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the decoder thread, and configuring with mDecoderSurface makes the codec render
     * output buffers into the SurfaceTexture instead of returning pixels. The codec and the
     * extractor are released however playLoop ends.
     */
    @Override
    public void run() {

        MediaExtractor extractor = null;
        MediaCodec videoDecoder = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(mVideoFile.getPath());
            extractor.selectTrack(mVideoTrackIndex);

            MediaFormat format = extractor.getTrackFormat(mVideoTrackIndex);
            videoDecoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            videoDecoder.configure(format, mDecoderSurface, null, 0);
            videoDecoder.start();

            // Start the playback loop
            playLoop(extractor, videoDecoder);

        } catch (IOException e) {
            if (mVideoNotification != null) {
                mVideoNotification.onError();
            }
        } finally {
            if (videoDecoder != null) {
                videoDecoder.release();
            }
            if (extractor != null) {
                extractor.release();
            }
        }

    }


    /*
     *   Video playback
     */

    public void startPlayback(VideoNotification videoNotification) {
        // Clears any seek left over from an earlier run before the decoder thread executes run().
        mVideoNotification = videoNotification;
        mIsDecoding = true;
        mSeekRequest.set(-1);

        mDecoderThread = new PostableThread();
        mDecoderThread.startThread();
        mDecoderThread.post(this);
    }

    /**
     * Setting the flag under mStateSync and notifying ends any pacing or pause wait, so the loop
     * can see the flag before the thread is stopped.
     */
    public void stopPlayback() {
        if (!mIsDecoding) return;

        // Request loop stop
        synchronized (mStateSync) {
            mIsStopRequested = true;
            mStateSync.notify();
        }

        // Stop the decoding thread
        mDecoderThread.stopThread();
    }


    /**
     * The notify wakes the loop whether it is pacing a frame or waiting in the paused state.
     */
    public void setPaused(boolean paused) {
        Log.d("VideoDecoder", String.format("setPaused(%s)", String.valueOf(paused)));
        if (!mIsDecoding) return;

        synchronized (mStateSync) {
            mIsPaused = paused;
            mStateSync.notify();
        }
    }


    /**
     * The position is a fraction of the duration, so 0.5 on a 10 000 000 µs track stores 5 000
     * 000; playLoop adds startTimeUs to get the media timestamp.
     */
    public void seekTo(float position) {
        if (!mIsDecoding) return;

        synchronized (mStateSync) {
            mSeekRequest.set((long) (position * (double) mVideoTrackDurationUs));
            mStateSync.notify();
        }
    }

    /**
     * Each pass handles any seek, feeds at most one input sample, takes at most one output buffer,
     * waits until that frame is due and then releases it for rendering. Seeks are only served
     * after the first frame has set startTimeUs.
     */
    private void playLoop(MediaExtractor extractor, MediaCodec decoder) {

        // Pending seek request, relative to the first frame
        long requestedPlayTimeUs = -1;
        // Media time used as pacing reference
        long currentTimeUs = -1;
        // Timestamp of the first decoded frame
        long startTimeUs = -1;
        // Seek target carried over from the previous iteration
        long playSeekedFrameTo = -1;
        // Presentation timestamp of the last decoded frame
        long presentationTimeUs = -1;
        // System time at which the current frame is due
        long realTimeUs = 0;

        // State
        boolean isSeeking = false;
        boolean inputEos = false;


        // Decoding loop
        while (!mIsStopRequested) {

            long seekTime;

            // Handle current playtime
            if (startTimeUs >= 0) {
                // A request already picked up during a wait is kept, and mSeekRequest is only read
                // again when none is pending.
                if (requestedPlayTimeUs < 0) {
                    requestedPlayTimeUs = mSeekRequest.getAndSet(-1);
                }
                if (requestedPlayTimeUs >= 0) {
                    Log.d("VideoDecoder", String.format("Seek requested to %d", requestedPlayTimeUs));

                    // We have a seek request - set it up, keep processing
                    seekTime = requestedPlayTimeUs + startTimeUs;

                    // Seek to previous keyframe when going back or when jumping > 20 frames ahead
                    if (currentTimeUs >= seekTime) {
                        // Seek to past - seek to previous key frame, reset decoder
                        extractor.seekTo(seekTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        // Going back requires a keyframe seek, and flushing drops queued frames.
                        // Setting currentTimeUs to -1 and clearing inputEos lets decoding restart
                        // from the new position.
                        decoder.flush();
                        currentTimeUs = -1;
                        inputEos = false;
                    } else {
                        // Fresh seek or further than the running seek, and far ahead or waiting for first frame
                        if ((!isSeeking || seekTime > playSeekedFrameTo)
                                && (currentTimeUs < 0
                                        || seekTime >= mAvgFrameDurationUs * 20 + currentTimeUs)) {
                            // With avg 40 000 µs and currentTimeUs 1 000 000, a target of 1 500
                            // 000 stays below 1 800 000, so decoding continues and early frames
                            // are skipped, while 2 000 000 triggers this keyframe seek. A target
                            // not beyond a running seek's target does not seek again.
                            extractor.seekTo(seekTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            decoder.flush();
                            currentTimeUs = -1;
                            inputEos = false;
                        }
                    }
                    // Zero makes the next decoded frame set a new wall-clock reference instead of
                    // being paced against the old one.
                    realTimeUs = 0;

                    isSeeking = true;
                    requestedPlayTimeUs = -1;
                } else {
                    // Without a new request, the previous target is carried forward so a running
                    // seek keeps comparing against it.
                    seekTime = playSeekedFrameTo;
                }
            } else {
                seekTime = playSeekedFrameTo;
            }

            // Get input buffer
            if (!inputEos) {
                // Waits up to 10 ms, and when no input buffer is free the pass goes on to output
                // without feeding.
                int inBufId = decoder.dequeueInputBuffer(10000);
                if (inBufId >= 0) {
                    ByteBuffer inBuf = decoder.getInputBuffer(inBufId);
                    int sz = extractor.readSampleData(inBuf, 0);
                    // A negative size marks the end of the track, and EOS is queued once because
                    // inputEos then blocks feeding until a seek clears it.
                    if (sz < 0) {
                        decoder.queueInputBuffer(inBufId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEos = true;
                    } else {
                        decoder.queueInputBuffer(inBufId, 0, sz, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            // Process output
            int status = decoder.dequeueOutputBuffer(mBufferInfo, 10000);
            if (status < 0) {
                // Could be INFO_OUTPUT_FORMAT_CHANGED, INFO_OUTPUT_BUFFERS_CHANGED or INFO_TRY_AGAIN_LATER
                if (status != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED &&
                        status != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED &&
                        status != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Other error, exit playback
                    if (mVideoNotification != null) {
                        mVideoNotification.onError();
                    }
                    // Returning ends playLoop, and run() then releases the codec and extractor.
                    return;
                }
            } else {

                // Get decoded data
                boolean eos = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Zero-size buffers, such as a bare end-of-stream marker, carry no frame to
                // render.
                boolean doRender = (mBufferInfo.size != 0);
                boolean seekTargetReached;

                // Wait for frame time as needed
                if (mBufferInfo.size != 0) {
                    presentationTimeUs = mBufferInfo.presentationTimeUs;
                    if (startTimeUs < 0) {
                        // Save first frame timestamp as reference
                        startTimeUs = presentationTimeUs;
                    }
                    // The first frame after start or after a seek pins its media time to the
                    // current wall-clock time.
                    if (realTimeUs == 0) {
                        // Save actual system time of first frame as reference
                        realTimeUs = System.nanoTime() / 1000;
                        currentTimeUs = presentationTimeUs;
                    } else {

                        // Time since the reference frame
                        long frameDeltaUs = presentationTimeUs - currentTimeUs;

                        // Clamp weird buffer timings
                        if (frameDeltaUs < 0) {
                            // Negative deltas are shown immediately, and a gap above 10 s is paced
                            // as 5 s.
                            frameDeltaUs = 0;
                        } else if (frameDeltaUs > 10000000) {
                            frameDeltaUs = 5000000;
                        }

                        // The due time advances by media deltas from the anchor, so frames at +40
                        // 000 and +80 000 µs are due 40 ms and 80 ms after the anchor frame.
                        realTimeUs += frameDeltaUs;
                        long nowUs = System.nanoTime() / 1000;

                        // Wait for frame render time
                        if (!isSeeking) {
                            synchronized (mStateSync) {
                                // A tolerance of 100 µs applies, and the wait ends early on stop,
                                // on pause or, through the break below, on a new seek request.
                                while (nowUs < realTimeUs - 100 && !mIsStopRequested && !mIsPaused) {

                                    // A new seek request abandons the current wait
                                    requestedPlayTimeUs = mSeekRequest.getAndSet(-1);
                                    if (requestedPlayTimeUs >= 0) {
                                        break;
                                    }

                                    long remainingTimeUs = realTimeUs - nowUs;
                                    long remainingTimeMs = remainingTimeUs / 1000;
                                    // Object.wait takes milliseconds plus nanoseconds, so 12 345
                                    // µs remaining becomes 12 ms and 345 000 ns.
                                    int remainingTimeNs = (int) (remainingTimeUs % 1000) * 1000;
                                    try {
                                        mStateSync.wait(remainingTimeMs, remainingTimeNs);
                                    } catch (InterruptedException e) {
                                    }

                                    nowUs = System.nanoTime() / 1000;
                                }
                            }
                        }

                        // Keeps the media time of the frame being shown, which the next delta and
                        // the seek comparisons use.
                        currentTimeUs += frameDeltaUs;
                    }

                    // Seek post-poning
                    if (isSeeking) {
                        // A frame counts as the target when it is within half a frame: with avg 40
                        // 000 µs and target 1 000 000, a frame at 980 000 qualifies. Re-anchoring
                        // realTimeUs to now stops playback from racing to catch up.
                        if (presentationTimeUs + mAvgFrameDurationUs / 2 >= seekTime) {
                            realTimeUs = System.nanoTime() / 1000;
                            seekTargetReached = true;
                            isSeeking = false;
                        } else {
                            // Skip frames before the seek target
                            seekTargetReached = false;
                            doRender = false;
                        }
                    } else {
                        seekTargetReached = false;
                    }

                    // No position is reported while frames are being skipped toward a seek target,
                    // and a frame 2.5 s after the first in a 10 s track reports 0.25.
                    if (mVideoNotification != null && !isSeeking) {
                        mVideoNotification.onPositionChanged((float) (presentationTimeUs - startTimeUs) / mVideoTrackDurationUs);
                    }

                } else {
                    //try to obtain seek time
                    mSeekRequest.getAndSet(presentationTimeUs - startTimeUs);
                    seekTargetReached = false;
                }



                // In paused state, wait but still render the current frame
                if (mIsPaused && !isSeeking) {

                    if (seekTargetReached) {
                        decoder.releaseOutputBuffer(status, doRender);
                    }

                    synchronized (mStateSync) {
                        while (mIsPaused && !mIsStopRequested) {
                            // Check for new seek pos before we enter wait
                            requestedPlayTimeUs = mSeekRequest.getAndSet(-1);
                            if (requestedPlayTimeUs >= 0) {
                                break; // we get out and play after seek
                            }

                            // Wait until signalled from outside
                            try {
                                mStateSync.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    // At this point we un-paused - reset reference time and continue playback
                    realTimeUs = System.nanoTime() / 1000;

                    if (!seekTargetReached) {
                        decoder.releaseOutputBuffer(status, doRender && !mIsStopRequested && requestedPlayTimeUs < 0);
                    }
                } else {
                    decoder.releaseOutputBuffer(status, doRender);
                }

                // End of stream is reported without leaving the loop, which keeps running until a
                // stop or a backward seek.
                if (eos) {
                    // At the end of play - notify
                    if (mVideoNotification != null) {
                        mVideoNotification.onEndReached();
                    }
                }

            }

            // The next pass needs this target to decide whether a new seek goes further than the
            // running one.
            playSeekedFrameTo = seekTime;
        }
    }


    /**
     * Expects a non-null array, and rebuilds the strip coordinates so their count matches the new
     * outputs.
     */
    public void setOutputs(USBCameraOutput[] outputs) {
        mOutputs = outputs;
        initializeTexCoordFloatBuffers(mOutputs.length);
    }

    // Decompose frame to output sources
    private void decomposeFrame() {
        // For each output the code binds its EGL surface, sets a viewport of its size, draws its
        // strip of the decoder texture and presents it.
        for (int i = 0; i < mOutputs.length; i++) {
            mOutputs[i].outputSurface.makeCurrent();
            mDecoderTexture.setViewport(0, 0, mOutputs[i].outputWidth, mOutputs[i].outputHeight);
            mDecoderTexture.setTexRect(mTexCoordFloatBuffers[i]);

            mDecoderTexture.draw();
            mOutputs[i].outputSurface.swapBuffers();
        }
        mDecoderTexture.setTexRect(null);
    }


    /*
     *   Surface & texture
     */



    private void setupOutputSurface(int width, int height) {
        // Runs on the render thread and holds mBarrier while building, so the waiting constructor
        // only wakes once all three objects exist. The order is the GL texture, then a
        // SurfaceTexture on its id, then the codec's Surface.
        synchronized (mBarrier) {
            USBCameraTexture.initialize();
            USBCameraTexture.initializeDrawContext();
            mDecoderTexture = new USBCameraTexture();
            mDecoderSurfaceTexture = new SurfaceTexture(mDecoderTexture.getTextureId());
            mDecoderSurface = new Surface(mDecoderSurfaceTexture);

            // Matches the buffer size to the video dimensions read from the track format.
            mDecoderSurfaceTexture.setDefaultBufferSize(width, height);
            mDecoderSurfaceTexture.setOnFrameAvailableListener(this);

            mBarrier.notify();
        }
    }


    /**
     * Releases the Surface, then the SurfaceTexture, then the GL texture, and nulling them
     * afterwards is the signal release() waits for.
     */
    private void releaseOutputSurface() {
        synchronized (mBarrier) {
            // Release components
            if (mDecoderSurface != null) {
                mDecoderSurface.release();
            }
            if (mDecoderSurfaceTexture != null) {
                mDecoderSurfaceTexture.release();
            }
            if (mDecoderTexture != null) {
                mDecoderTexture.release();
            }

            // Nullify
            mDecoderSurface = null;
            mDecoderSurfaceTexture = null;
            mDecoderTexture = null;

            // Release waiter
            mBarrier.notify();
        }

    }


    /**
     * Splits the texture into count equal vertical strips of full height, so count 3 gives x
     * ranges 0–1/3, 1/3–2/3 and 2/3–1, left to right.
     */
    private void initializeTexCoordFloatBuffers(int count) {
        mTexCoordFloatBuffers = new FloatBuffer[count];
        for (int i = 0; i < count; i++) {
            mTexCoordFloatBuffers[i] = USBCameraTexture.textureBoxToFloatBuffer(new RectF((float) i / count, 0, (float) (i + 1) / count, 1));
        }
    }


    /**
     * Hands the work to the render thread, because updateTexImage and the drawing need the GL
     * context that owns the texture.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

        // Render decoded frame on the next render cycle
        RenderThread.render(() -> {
            surfaceTexture.updateTexImage();
            decomposeFrame();
        });
    }


}
