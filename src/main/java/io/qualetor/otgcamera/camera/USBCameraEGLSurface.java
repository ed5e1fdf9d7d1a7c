package io.qualetor.otgcamera.camera;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import io.qualetor.otgcamera.util.RenderThread;

/**
 * An EGL window surface on the render thread's context. Every call runs on the render thread.
 */
public class USBCameraEGLSurface {

    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

    /** @param surface a Surface or SurfaceTexture to draw into. */
    public void createWindowSurface(Object surface) {
        mSurface = EGL14.eglCreateWindowSurface(RenderThread.getDisplay(), RenderThread.getConfig(),
                surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(RenderThread.getDisplay(), mSurface, mSurface, RenderThread.getContext());
    }

    public void swapBuffers() {
        EGL14.eglSwapBuffers(RenderThread.getDisplay(), mSurface);
    }

    public void setPresentationTime(long presentationTimeNs) {
        EGLExt.eglPresentationTimeANDROID(RenderThread.getDisplay(), mSurface, presentationTimeNs);
    }

    public void release() {
        if (mSurface != EGL14.EGL_NO_SURFACE) {
            RenderThread.makeDefaultSurfaceCurrent();
            EGL14.eglDestroySurface(RenderThread.getDisplay(), mSurface);
            mSurface = EGL14.EGL_NO_SURFACE;
        }
    }
}
