package io.qualetor.otgcamera.util;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * The one thread that holds the app's OpenGL ES 2 context. All GL work is posted to it through
 * render; a small pbuffer surface keeps the context current between window surfaces.
 */
public class RenderThread {

    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private static PostableThread sThread;
    private static EGLDisplay sDisplay = EGL14.EGL_NO_DISPLAY;
    private static EGLConfig sConfig;
    private static EGLContext sContext = EGL14.EGL_NO_CONTEXT;
    private static EGLSurface sPbufferSurface = EGL14.EGL_NO_SURFACE;

    /** Starts the thread and its GL context; does nothing when it already runs. */
    public static synchronized void startRenderThread() {
        if (sThread != null) {
            return;
        }
        sThread = new PostableThread();
        sThread.startThread();
        sThread.post(RenderThread::initializeEGL);
    }

    /** Runs the work on the render thread, starting it first when it does not run. */
    public static synchronized void render(Runnable runnable) {
        startRenderThread();
        sThread.post(runnable);
    }

    public static synchronized void stopRenderThread() {
        if (sThread == null) {
            return;
        }
        sThread.post(RenderThread::releaseEGL);
        sThread.stopThread();
        sThread = null;
    }

    public static EGLDisplay getDisplay() {
        return sDisplay;
    }

    public static EGLConfig getConfig() {
        return sConfig;
    }

    public static EGLContext getContext() {
        return sContext;
    }

    /** Makes the pbuffer surface current again, as after a window surface is released. */
    public static void makeDefaultSurfaceCurrent() {
        EGL14.eglMakeCurrent(sDisplay, sPbufferSurface, sPbufferSurface, sContext);
    }

    private static void initializeEGL() {
        sDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(sDisplay, version, 0, version, 1);
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numberOfConfigs = new int[1];
        EGL14.eglChooseConfig(sDisplay, configAttributes, 0, configs, 0, 1, numberOfConfigs, 0);
        sConfig = configs[0];
        sContext = EGL14.eglCreateContext(sDisplay, sConfig, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        sPbufferSurface = EGL14.eglCreatePbufferSurface(sDisplay, sConfig,
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        makeDefaultSurfaceCurrent();
    }

    private static void releaseEGL() {
        EGL14.eglMakeCurrent(sDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(sDisplay, sPbufferSurface);
        EGL14.eglDestroyContext(sDisplay, sContext);
        EGL14.eglTerminate(sDisplay);
        sPbufferSurface = EGL14.EGL_NO_SURFACE;
        sContext = EGL14.EGL_NO_CONTEXT;
        sDisplay = EGL14.EGL_NO_DISPLAY;
    }
}
