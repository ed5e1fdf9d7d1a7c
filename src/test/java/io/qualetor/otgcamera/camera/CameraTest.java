package io.qualetor.otgcamera.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.TextView;

import io.qualetor.otgcamera.AppTest;
import io.qualetor.otgcamera.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraTest extends AppTest {

    /** A connection whose file descriptor is invalid, so the camera driver fails to initialise. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowInvalidConnection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int getFileDescriptor() {
            return -1;
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private USBCameraPreview pane(int index) {
        // Index 0 gives the first pane, and any other index gives the second.
        return (USBCameraPreview) view(index == 0 ? R.id.camera_pane1 : R.id.camera_pane2);
    }

    private void sendPermission(UsbDevice device, boolean granted) {
        // Imitates the system's reply to a USB permission request, using the standard UsbManager
        // device and permission-granted extras.
        app.sendBroadcast(new Intent("io.qualetor.otgcamera.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Lets the receiver run before the caller asserts on the camera state.
        settle();
    }

    @Test
    public void cameraWithPermissionStreamsInFirstPane() {
        start();
        attach(camera("/dev/bus/usb/001/002", 0x1234, 0x5678), true);
        AtomicInteger frames = new AtomicInteger();
        pane(0).setCameraFrameCallback(presentationTimeNs -> frames.incrementAndGet());
        sleep(300);
        assertTrue(frames.get() > 0);
        assertTrue(shown(view(R.id.camera_pane1_layout)));
        assertFalse(shown(view(R.id.camera_pane2_layout)));
        assertEquals(UVCDevice.State.stateVideoStarted, cameras().get(0).state);
        assertEquals(activity.getString(R.string.intubate_rotate_to_landscape), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionIsAskedAndItsAnswerDecides() {
        start();
        UsbDevice granted = camera("/dev/bus/usb/001/002", 0x1234, 0x5678);
        attach(granted, false);
        assertEquals(UVCDevice.State.statePermissionAsked, cameras().get(0).state);
        assertFalse(shown(view(R.id.camera_pane1_layout)));
        sendPermission(granted, true);
        assertEquals(UVCDevice.State.stateVideoStarted, cameras().get(0).state);
        assertTrue(shown(view(R.id.camera_pane1_layout)));

        // A different path and id give a second entry, which is checked as index 1 after the first
        // camera was granted.
        UsbDevice denied = camera("/dev/bus/usb/001/003", 0x1234, 0x5679);
        attach(denied, false);
        sendPermission(denied, false);
        assertEquals(UVCDevice.State.statePermissionDenied, cameras().get(1).state);
        assertFalse(shown(view(R.id.camera_pane2_layout)));
    }

    @Test
    public void twoCamerasTakeThePanesTheirPreferencesAskForAndDetachingRemovesOne() {
        // These use the same two ids as the later camera(..., 1, 1), and true creates the entry so
        // it can be filled in and saved.
        USBCameraPreferences wide = USBCameraPreferences.getPreferencesForCamera(1, 1, null, true);
        wide.mPane = USBCameraPreferences.Pane.Second;
        wide.mFrameWidth = 1280;
        wide.mFrameHeight = 720;
        USBCameraPreferences.saveToPreferences(app);
        start();
        UsbDevice first = camera("/dev/bus/usb/001/002", 1, 1);
        attach(first, true);
        attach(camera("/dev/bus/usb/001/003", 2, 2), true);
        assertTrue(shown(view(R.id.camera_pane2_layout)));
        assertTrue(shown(view(R.id.camera_pane1_name)));
        // The camera attached first asked for the second pane.
        assertEquals(720, cameras().get(0).usbCamera.getCurrentFormat().getHeight());
        assertEquals(1, cameras().get(0).paneIndex);
        assertEquals(pane(1), cameras().get(0).previewPane);
        // The second camera has no saved preferences and ends up in the remaining first pane.
        assertEquals(pane(0), cameras().get(1).previewPane);

        // Removing the camera that held the second pane leaves only the first pane layout shown.
        detach(first);
        assertFalse(shown(view(R.id.camera_pane2_layout)));
        assertTrue(shown(view(R.id.camera_pane1_layout)));
    }

    @Test
    public void otherUsbDevicesAreNotListed() {
        start();
        // A mass-storage device must not create a camera entry at all, as opposed to merely
        // staying hidden.
        attach(usbDevice("/dev/bus/usb/001/004", 0x0781, 0x5567, 0, 0, UsbConstants.USB_CLASS_MASS_STORAGE), true);
        assertTrue(cameras().isEmpty());
        assertFalse(shown(view(R.id.camera_pane1_layout)));
    }

    @Test
    @Config(shadows = ShadowInvalidConnection.class)
    public void failedInitialiseShowsErrorDialogAndOkMovesToErrorState() {
        start();
        attach(camera("/dev/bus/usb/001/002", 0x1234, 0x5678), true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.uvcerror, USBCamera.ERROR_INVALID_DEVICE),
                shadowOf(dialog).getMessage().toString());
        // Until OK is pressed the camera waits in stateErrorDialogDisplayed. The settle() after
        // the click lets the dialog's handler move it to stateVideoError.
        assertEquals(UVCDevice.State.stateErrorDialogDisplayed, cameras().get(0).state);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(UVCDevice.State.stateVideoError, cameras().get(0).state);
        assertFalse(shown(view(R.id.camera_pane1_layout)));
    }

    @Test
    public void fatalErrorWhileStreamingShowsErrorDialog() {
        start();
        attach(camera("/dev/bus/usb/001/002", 0x1234, 0x5678), true);
        cameras().get(0).usbCamera.mErrorCallback.onError(5, true);
        settle();
        assertEquals(activity.getString(R.string.uvcerror, 5),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(UVCDevice.State.stateVideoError, cameras().get(0).state);
    }

    @Test
    public void cameraOutsideTheDeviceFilterShowsFilterError() {
        start();
        // A hub of subclass 4 passes as a camera but has no video interface for the filter.
        attach(usbDevice("/dev/bus/usb/001/005", 0x05e3, 0x0610, UsbConstants.USB_CLASS_HUB, 4, -1), true);
        TextView error = (TextView) view(R.id.camera_pane1_disabled);
        assertTrue(shown(error));
        assertEquals(activity.getString(R.string.device_filter_error, "Maker", 0x05e3, 0x0610), error.getText().toString());
        assertFalse(shown(pane(0)));
    }

    @Test
    public void savedFrameFormatIsUsedWhenOfferedElseTheFirstMjpegFormat() {
        USBCameraPreferences offered = USBCameraPreferences.getPreferencesForCamera(1, 1, null, true);
        offered.mFrameWidth = 320;
        offered.mFrameHeight = 240;
        offered.mFps = 15;
        USBCameraPreferences missing = USBCameraPreferences.getPreferencesForCamera(2, 2, null, true);
        missing.mFrameWidth = 123;
        missing.mFrameHeight = 45;
        missing.mFps = 7;
        USBCameraPreferences.saveToPreferences(app);
        start();
        attach(camera("/dev/bus/usb/001/002", 1, 1), true);
        attach(camera("/dev/bus/usb/001/003", 2, 2), true);
        USBCamera.FrameFormat first = cameras().get(0).usbCamera.getCurrentFormat();
        assertEquals(320, first.getWidth());
        assertEquals(15, first.getFps());
        USBCamera.FrameFormat fallback = cameras().get(1).usbCamera.getCurrentFormat();
        assertEquals(cameras().get(1).usbCamera.getFrameTypeList(1, "MJPEG")[0], fallback);
    }

    @Test
    public void preferencesSurviveARestart() {
        USBCameraPreferences preferences = USBCameraPreferences.getPreferencesForCamera(7, 8, "S1", true);
        preferences.mFormat = "YUY2";
        preferences.mFrameWidth = 640;
        preferences.mPane = USBCameraPreferences.Pane.First;
        preferences.mControlValues.put("Hue", Long.MAX_VALUE);
        USBCameraPreferences.saveToPreferences(app);
        USBCameraPreferences.readFromPreferences(app);
        // false asks only for an existing entry. The S2 check shows that a differing serial gives
        // null rather than a new entry.
        USBCameraPreferences read = USBCameraPreferences.getPreferencesForCamera(7, 8, "S1", false);
        assertEquals("YUY2", read.mFormat);
        assertEquals(640, read.mFrameWidth);
        assertEquals(USBCameraPreferences.Pane.First, read.mPane);
        assertEquals(Long.MAX_VALUE, (long) read.mControlValues.get("Hue"));
        assertEquals(null, USBCameraPreferences.getPreferencesForCamera(7, 8, "S2", false));
    }

    @Test
    public void deviceFilterMatchesDeviceOrInterfaceClass() throws Exception {
        // Parses the app's device_filter XML resource directly, without going through the
        // activity.
        USBDeviceFilter filter = new USBDeviceFilter(app.getResources().getXml(R.xml.device_filter));
        assertTrue(filter.matchesHostDevice(camera("/dev/bus/usb/001/002", 1, 1)));
        assertTrue(filter.matchesHostDevice(usbDevice("/dev/bus/usb/001/003", 1, 1, UsbConstants.USB_CLASS_VIDEO, 0, -1)));
        // The same hub of subclass 4 that cameraOutsideTheDeviceFilterShowsFilterError attaches as
        // a camera is rejected by the filter.
        assertFalse(filter.matchesHostDevice(usbDevice("/dev/bus/usb/001/004", 1, 1, UsbConstants.USB_CLASS_HUB, 4, -1)));
    }
}
