package io.qualetor.otgcamera.camera;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.view.Surface;

/**
 * One attached USB video device as MainActivity tracks it, from permission to streaming.
 */
public class UVCDevice {

    public enum State {
        statePermissionNotAsked,
        statePermissionAsked,
        statePermissionGranted,
        statePermissionDenied,
        stateVideoInitialized,
        stateVideoStarted,
        stateVideoStopped,
        stateVideoError,
        stateErrorDialogDisplayed,
        stateDeviceGone,
        stateCameraReset
    }

    public final UsbDevice device;
    public final String deviceName;
    public final int vid;
    public final int pid;
    public State state = State.statePermissionNotAsked;
    public int errorCode;
    public UsbDeviceConnection connection;
    public USBCamera usbCamera;
    public int streamingInterface;
    public String serialNumber;
    public String productName;
    public String manufacturerName;
    public int paneIndex;
    public USBCameraPreview previewPane;

    public UVCDevice(UsbDevice usbDevice) {
        device = usbDevice;
        deviceName = usbDevice.getDeviceName();
        vid = usbDevice.getVendorId();
        pid = usbDevice.getProductId();
    }

    /** Stops streaming and closes the camera and the connection; may be called again. */
    public void shutdown() {
        if (usbCamera != null) {
            usbCamera.close();
            usbCamera = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /** Shuts the camera down so that MainActivity drops it and finds it again as a new device. */
    public void resetDevice() {
        shutdown();
        state = State.stateCameraReset;
    }

    /** Fills the values the preferences leave unset from this camera's default MJPEG format. */
    public void setDefaultPreferences(USBCameraPreferences preferences) {
        if (preferences.mFormat == null) {
            preferences.mFormat = "MJPEG";
        }
        if (preferences.mFrameWidth == 0 || preferences.mFrameHeight == 0 || preferences.mFps == 0) {
            USBCamera.FrameFormat[] frameFormats = usbCamera.getFrameTypeList(streamingInterface, preferences.mFormat);
            if (frameFormats != null && frameFormats.length > 0) {
                preferences.mFrameWidth = frameFormats[0].getWidth();
                preferences.mFrameHeight = frameFormats[0].getHeight();
                preferences.mFps = frameFormats[0].getFps();
            }
        }
    }

    /**
     * Selects the frame format that the preferences ask for, or the first one of their data
     * format, and starts streaming. Returns the camera's error code, 0 on success.
     */
    public int startStreaming(USBCameraPreferences preferences, Surface surface, int bufferCount) {
        setDefaultPreferences(preferences);
        USBCamera.FrameFormat frameFormat = usbCamera.pickSuitableFrameFormat(streamingInterface, preferences.mFormat,
                new int[]{preferences.mFrameWidth, 0}, new int[]{preferences.mFrameHeight, 0},
                new int[]{preferences.mFps, 0});
        errorCode = usbCamera.selectFrameFormat(streamingInterface, frameFormat);
        if (errorCode == 0) {
            errorCode = usbCamera.startStreaming(surface, bufferCount);
        }
        if (errorCode == 0) {
            state = State.stateVideoStarted;
        }
        return errorCode;
    }
}
