/*
 * STAND-IN for the app's handle on a USB camera and its native UVC driver, which can't be had
 * here. It behaves as one plain UVC camera reached through the USB file descriptor: an MJPEG and
 * an uncompressed (YUY2) format at a few sizes and rates, the usual processing-unit controls, and
 * while streaming one generated picture per frame at the chosen rate to the preview it is
 * attached to. No USB transfer is made.
 */

package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Surface;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class USBCamera {

    public static final int ERROR_INVALID_DEVICE = 1;
    public static final int ERROR_NOT_INITIALIZED = 2;
    public static final int ERROR_FORMAT_NOT_SUPPORTED = 8;

    public interface ErrorCallback {
        void onError(int errorCode, boolean isFatal);
    }

    /** Told of every frame drawn into the preview surface. */
    public interface FrameListener {
        void onFrame(long presentationTimeNs);
    }

    public static class DeviceInfo {
        private final String mManufacturer;
        private final String mProduct;
        private final String mSerialNumber;

        DeviceInfo(String manufacturer, String product, String serialNumber) {
            mManufacturer = manufacturer;
            mProduct = product;
            mSerialNumber = serialNumber;
        }

        public String getManufacturer() {
            return mManufacturer;
        }

        public String getProduct() {
            return mProduct;
        }

        public String getSerialNumber() {
            return mSerialNumber;
        }
    }

    public static class FrameFormat {
        private final String mDataFormat;
        private final int mWidth;
        private final int mHeight;
        private final int mFps;

        FrameFormat(String dataFormat, int width, int height, int fps) {
            mDataFormat = dataFormat;
            mWidth = width;
            mHeight = height;
            mFps = fps;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getFps() {
            return mFps;
        }
    }

    public static class FrameDataFormat {
        public String dataFormat;
        public FrameFormat[] frameFormats;

        FrameDataFormat(String dataFormat, int[][] sizes, int[] rates) {
            this.dataFormat = dataFormat;
            frameFormats = new FrameFormat[sizes.length * rates.length];
            for (int i = 0; i < sizes.length; ++i) {
                for (int j = 0; j < rates.length; ++j) {
                    frameFormats[i * rates.length + j] = new FrameFormat(dataFormat, sizes[i][0], sizes[i][1], rates[j]);
                }
            }
        }
    }

    public class VideoControl {
        private final String mName;
        private final long mMin;
        private final long mMax;
        private final long mRes;
        private final long mDefault;
        private final boolean mHasAuto;
        private long mCurrent;
        private boolean mIsAuto;

        VideoControl(String name, long min, long max, long res, long defaultValue, boolean hasAuto) {
            mName = name;
            mMin = min;
            mMax = max;
            mRes = res;
            mDefault = defaultValue;
            mHasAuto = hasAuto;
            reset();
        }

        private void reset() {
            mCurrent = mDefault;
            mIsAuto = mHasAuto;
        }

        public String getTextDescription(Context context) {
            return mName;
        }

        public long getMinValue() {
            return mMin;
        }

        public long getMaxValue() {
            return mMax;
        }

        public long getRes() {
            return mRes;
        }

        public long getDefault() {
            return mDefault;
        }

        /** Long.MAX_VALUE while in auto mode. */
        public synchronized long getCurrent() {
            return mIsAuto ? Long.MAX_VALUE : mCurrent;
        }

        public synchronized void setCurrent(long value) {
            mCurrent = Math.max(mMin, Math.min(mMax, value));
        }

        public synchronized void setAutoMode(boolean auto) {
            mIsAuto = auto && mHasAuto;
        }

        public void saveToPreferences(USBCameraPreferences preferences) {
            preferences.mControlValues.put(mName, getCurrent());
        }

        void readPreferences(USBCameraPreferences preferences) {
            Long value = preferences.mControlValues.get(mName);
            if (value == null) {
                reset();
            } else if (value == Long.MAX_VALUE) {
                setAutoMode(true);
            } else {
                setAutoMode(false);
                setCurrent(value);
            }
        }
    }

    private static final StringBuilder sExtendedLog = new StringBuilder();

    private static final int[] STREAMING_INTERFACES = {1};

    private final int mFileDescriptor;
    private final FrameDataFormat[] mFrameDataFormats = {
            new FrameDataFormat("MJPEG", new int[][]{{1280, 720}, {640, 480}, {320, 240}}, new int[]{30, 15}),
            new FrameDataFormat("YUY2", new int[][]{{640, 480}, {320, 240}}, new int[]{15, 5}),
    };
    private final VideoControl[] mVideoControls = {
            new VideoControl("Brightness", -64, 64, 1, 0, false),
            new VideoControl("Contrast", 0, 64, 1, 32, false),
            new VideoControl("Hue", -40, 40, 1, 0, true),
            new VideoControl("Saturation", 0, 128, 1, 64, false),
            new VideoControl("Sharpness", 0, 6, 1, 3, false),
            new VideoControl("Gamma", 72, 500, 1, 100, false),
            new VideoControl("White balance temperature", 2800, 6500, 10, 4600, true),
            new VideoControl("Gain", 0, 100, 1, 0, false),
    };
    private boolean mIsInitialized;
    ErrorCallback mErrorCallback;
    private FrameFormat mCurrentFormat;
    private ScheduledExecutorService mStreamingThread;
    private long mFrameNumber;
    private Surface mPreviewSurface;
    private FrameListener mFrameListener;

    public USBCamera(int fileDescriptor, byte[] rawDescriptors) {
        mFileDescriptor = fileDescriptor;
    }

    public static String getExtendedLog() {
        synchronized (sExtendedLog) {
            return sExtendedLog.toString();
        }
    }

    private void log(String message) {
        synchronized (sExtendedLog) {
            sExtendedLog.append(String.format("fd %d: %s\n", mFileDescriptor, message));
        }
    }

    public int initialize() {
        if (mFileDescriptor < 0) {
            log("initialize failed: invalid file descriptor");
            return ERROR_INVALID_DEVICE;
        }
        mIsInitialized = true;
        log("initialized");
        return 0;
    }

    public void setErrorCallback(ErrorCallback callback) {
        mErrorCallback = callback;
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo("Stand-in", "UVC Camera", null);
    }

    public int[] getStreamingInterfaces() {
        return STREAMING_INTERFACES;
    }

    public FrameDataFormat[] getFrameDataFormatList(int streamingInterface) {
        return mFrameDataFormats;
    }

    public FrameFormat[] getFrameTypeList(int streamingInterface, String dataFormat) {
        for (FrameDataFormat frameDataFormat : mFrameDataFormats) {
            if (frameDataFormat.dataFormat.equals(dataFormat)) {
                return frameDataFormat.frameFormats;
            }
        }
        return null;
    }

    /**
     * The first format of the data format that fits the wanted values, each list tried in order;
     * 0 fits any value. Null when none fits.
     */
    public FrameFormat pickSuitableFrameFormat(int streamingInterface, String dataFormat, int[] widths, int[] heights, int[] rates) {
        FrameFormat[] frameFormats = getFrameTypeList(streamingInterface, dataFormat);
        if (frameFormats == null) {
            return null;
        }
        for (int width : widths) {
            for (int height : heights) {
                for (int fps : rates) {
                    for (FrameFormat format : frameFormats) {
                        if ((width == 0 || format.mWidth == width) && (height == 0 || format.mHeight == height)
                                && (fps == 0 || format.mFps == fps)) {
                            return format;
                        }
                    }
                }
            }
        }
        return null;
    }

    public synchronized int selectFrameFormat(int streamingInterface, FrameFormat frameFormat) {
        for (FrameDataFormat frameDataFormat : mFrameDataFormats) {
            for (FrameFormat format : frameDataFormat.frameFormats) {
                if (format == frameFormat) {
                    mCurrentFormat = format;
                    log(String.format("format %s %dx%d@%d", format.mDataFormat, format.mWidth, format.mHeight, format.mFps));
                    return 0;
                }
            }
        }
        return ERROR_FORMAT_NOT_SUPPORTED;
    }

    public synchronized FrameFormat getCurrentFormat() {
        return mCurrentFormat;
    }

    public VideoControl[] getVideoControls() {
        return mVideoControls;
    }

    public void readPreferences(USBCameraPreferences preferences) {
        for (VideoControl control : mVideoControls) {
            control.readPreferences(preferences);
        }
    }

    /** Frames go to the preview; every caller passes a null surface, which this stand-in ignores. */
    public synchronized int startStreaming(Surface surface, int bufferCount) {
        if (!mIsInitialized || mCurrentFormat == null) {
            return ERROR_NOT_INITIALIZED;
        }
        if (mStreamingThread != null) {
            return 0;
        }
        log("streaming started");
        mStreamingThread = Executors.newSingleThreadScheduledExecutor();
        mStreamingThread.scheduleAtFixedRate(this::generateFrame, 0,
                1000000000L / mCurrentFormat.mFps, TimeUnit.NANOSECONDS);
        return 0;
    }

    public void stopStreaming() {
        ScheduledExecutorService streamingThread;
        synchronized (this) {
            streamingThread = mStreamingThread;
            mStreamingThread = null;
        }
        if (streamingThread == null) {
            return;
        }
        streamingThread.shutdown();
        try {
            streamingThread.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log("streaming stopped");
    }

    public void close() {
        stopStreaming();
        mIsInitialized = false;
        log("closed");
    }

    public synchronized void setPreview(Surface surface, FrameListener listener) {
        mPreviewSurface = surface;
        mFrameListener = listener;
    }

    private void generateFrame() {
        Surface previewSurface;
        FrameListener listener;
        synchronized (this) {
            previewSurface = mPreviewSurface;
            listener = mFrameListener;
        }
        drawPicture(previewSurface, mFrameNumber++);
        if (listener != null) {
            listener.onFrame(System.nanoTime());
        }
    }

    /** Colour bars with a white bar that moves one step a frame. */
    private void drawPicture(Surface surface, long frameNumber) {
        if (surface == null || !surface.isValid()) {
            return;
        }
        Canvas canvas = surface.lockCanvas(null);
        int[] colors = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE};
        Paint paint = new Paint();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        for (int i = 0; i < colors.length; ++i) {
            paint.setColor(colors[i]);
            canvas.drawRect(width * i / colors.length, 0, width * (i + 1) / colors.length, height, paint);
        }
        paint.setColor(Color.WHITE);
        int y = (int) (frameNumber % Math.max(height, 1));
        canvas.drawRect(0, y, width, y + height / 20 + 1, paint);
        surface.unlockCanvasAndPost(canvas);
    }
}
