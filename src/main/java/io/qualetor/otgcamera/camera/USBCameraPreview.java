/*
 * Shows frames on a SurfaceView. A camera writes into mCameraSurface, which is backed by a
 * SurfaceTexture on an external texture, or another renderer draws into the SurfaceTexture that
 * setExternalRenderer returns. Each frame notice, onFrame from the camera or onFrameAvailable from
 * the texture, posts drawFrame to RenderThread. drawFrame latches the image, draws it centered and
 * fitted into the window surface, swaps buffers and then calls the frame callback. createTexture
 * makes the GPU objects lazily and releaseGPUResources frees them, while the window surface
 * follows the SurfaceHolder callbacks. The camera, the callback and the external size are guarded
 * by the view's monitor.
 */
package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.qualetor.otgcamera.util.RenderThread;

/**
 * Shows the frames of its USB camera, or of an external renderer such as the playback decoder,
 * fitted into the view. Frames arrive in a texture on the render thread, are drawn there and are
 * then handed to the frame callback.
 */
public class USBCameraPreview extends SurfaceView implements SurfaceHolder.Callback,
        SurfaceTexture.OnFrameAvailableListener, USBCamera.FrameListener {

    public interface CameraFrameCallback {
        /** Called on the render thread for every frame shown. */
        void newFrame(long presentationTimeNs);
    }

    /**
     * Guarded by this; when the camera changes, the old one's preview is detached first.
     */
    private USBCamera mCamera;
    private CameraFrameCallback mFrameCallback;
    private int mExternalWidth;
    private int mExternalHeight;

    // Render thread only.
    private volatile USBCameraTexture mTexture;
    private SurfaceTexture mSurfaceTexture;
    private Surface mCameraSurface;
    private USBCameraEGLSurface mWindowSurface;

    public USBCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setSingleTapHandler(Runnable handler) {
        setOnClickListener(v -> handler.run());
    }

    public synchronized void setCameraFrameCallback(CameraFrameCallback callback) {
        mFrameCallback = callback;
    }

    public synchronized void setUSBCamera(USBCamera camera) {
        // Setting the same camera again returns early, so it is not detached and then attached
        // again.
        if (mCamera == camera) {
            return;
        }
        if (mCamera != null) {
            mCamera.setPreview(null, null);
        }
        mCamera = camera;
        if (camera != null) {
            // The texture has to be created on the render thread with its GL context current, so
            // the camera is attached there, later.
            RenderThread.render(() -> {
                createTexture();
                synchronized (this) {
                    // Another setUSBCamera call may have run before this task, so the camera is
                    // attached only if it is still the one set.
                    if (mCamera == camera) {
                        camera.setPreview(mCameraSurface, this);
                    }
                }
            });
        }
    }

    /** Changes the camera only while expectedCamera is the one set. */
    public synchronized void setUSBCameraIfPreviousValuesMatches(USBCamera camera, USBCamera expectedCamera) {
        // The check and the change happen under one lock; setUSBCamera can re-enter it.
        if (mCamera == expectedCamera) {
            setUSBCamera(camera);
        }
    }

    public USBCameraTexture getCameraTexture() {
        return mTexture;
    }

    /**
     * Runs on the render thread. Returns the surface texture that another renderer draws frames of
     * width by height into.
     */
    public SurfaceTexture setExternalRenderer(int width, int height) {
        createTexture();
        synchronized (this) {
            mExternalWidth = width;
            mExternalHeight = height;
        }
        mSurfaceTexture.setDefaultBufferSize(width, height);
        // Frames from the external renderer are signalled here instead of through onFrame.
        mSurfaceTexture.setOnFrameAvailableListener(this);
        return mSurfaceTexture;
    }

    public int getFrameShowingWidth() {
        return getFrameShowingSize()[0];
    }

    public int getFrameShowingHeight() {
        return getFrameShowingSize()[1];
    }

    /** The frame's size scaled to fit the view, keeping its aspect ratio. */
    private synchronized int[] getFrameShowingSize() {
        int frameWidth = mExternalWidth;
        int frameHeight = mExternalHeight;
        // A camera's current format takes precedence over the external size.
        USBCamera.FrameFormat format = mCamera != null ? mCamera.getCurrentFormat() : null;
        if (format != null) {
            frameWidth = format.getWidth();
            frameHeight = format.getHeight();
        }
        // With no known size, because nothing is set or the camera has no format, the whole view
        // is used.
        if (frameWidth == 0 || frameHeight == 0) {
            return new int[]{getWidth(), getHeight()};
        }
        // For example, a 1280x720 frame in a 1000x1000 view gives a scale of min(0.78125, 1.389) =
        // 0.78125 and a result of 1000x563.
        float scale = Math.min((float) getWidth() / frameWidth, (float) getHeight() / frameHeight);
        return new int[]{Math.round(frameWidth * scale), Math.round(frameHeight * scale)};
    }

    @Override
    public void onFrame(long presentationTimeNs) {
        RenderThread.render(() -> drawFrame(presentationTimeNs));
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        RenderThread.render(() -> drawFrame(surfaceTexture.getTimestamp()));
    }

    private void drawFrame(long presentationTimeNs) {
        // A frame notice can arrive after releaseGPUResources; with no texture there is nothing to
        // latch.
        if (mSurfaceTexture == null) {
            return;
        }
        // The frame is consumed even when there is no window surface, so the frame callback still
        // runs.
        mSurfaceTexture.updateTexImage();
        if (mWindowSurface != null) {
            int[] size = getFrameShowingSize();
            mWindowSurface.makeCurrent();
            // The offsets center the fitted size: 1000x563 in a 1000x1000 view gives a viewport at
            // (0, 218).
            mTexture.setViewport((getWidth() - size[0]) / 2, (getHeight() - size[1]) / 2, size[0], size[1]);
            mTexture.draw();
            mWindowSurface.swapBuffers();
        }
        CameraFrameCallback callback;
        // The callback is read under the lock but called outside it.
        synchronized (this) {
            callback = mFrameCallback;
        }
        if (callback != null) {
            callback.newFrame(presentationTimeNs);
        }
    }

    private void createTexture() {
        if (mTexture != null) {
            return;
        }
        // The shader program is compiled only once, but the draw state is set each time a texture
        // is created.
        USBCameraTexture.initialize();
        USBCameraTexture.initializeDrawContext();
        mTexture = new USBCameraTexture();
        mSurfaceTexture = new SurfaceTexture(mTexture.getTextureId());
        mCameraSurface = new Surface(mSurfaceTexture);
    }

    /** Frees the texture and surfaces on the render thread. */
    public void releaseGPUResources() {
        // The window surface is released first; its release makes the default surface current
        // before destroying it.
        RenderThread.render(() -> {
            releaseWindowSurface();
            if (mTexture != null) {
                mCameraSurface.release();
                mSurfaceTexture.release();
                mTexture.release();
                mCameraSurface = null;
                mSurfaceTexture = null;
                mTexture = null;
            }
        });
    }

    private void releaseWindowSurface() {
        if (mWindowSurface != null) {
            mWindowSurface.release();
            mWindowSurface = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        // The Surface is taken on the UI thread, and the EGL surface is created on the render
        // thread after any previous one is released.
        RenderThread.render(() -> {
            releaseWindowSurface();
            mWindowSurface = new USBCameraEGLSurface();
            mWindowSurface.createWindowSurface(surface);
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        RenderThread.render(this::releaseWindowSurface);
    }
}
