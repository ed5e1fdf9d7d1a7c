/*
 * Takes photos and records video from simulated USB cameras on the camera screen. The tests check
 * the files written to the OTGCamera folders of the public pictures and movies directories, the
 * photo and record counters in GlobalSettings, the media-scan broadcasts, the toasts and the
 * recording indicator. ShadowSurfaceEncoder adds to Robolectric's ShadowMediaCodec the two calls a
 * surface-fed encoder needs, so the recording path can run on the host. Saving runs in the
 * background, so the tests wait with sleep() before looking for files.
 */
package io.qualetor.otgcamera.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Environment;
import android.view.Surface;
import android.view.View;

import io.qualetor.otgcamera.AppTest;
import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.video.VideoMetadata;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = RecordingTest.ShadowSurfaceEncoder.class)
public class RecordingTest extends AppTest {

    /**
     * The host's part of a surface-fed encoder that Robolectric lacks: an input surface, and the
     * end of the stream when input ends.
     */
    @Implements(MediaCodec.class)
    public static class ShadowSurfaceEncoder extends ShadowMediaCodec {
        /**
         * The MediaCodec being shadowed, so the shadow can call the codec's own buffer methods.
         */
        @RealObject
        private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            // A surface backed by a SurfaceTexture with texture name 0 is enough to serve as the
            // encoder's input surface.
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // Waits as long as needed (timeout -1) for an input buffer and queues it empty with
            // the end-of-stream flag, so the codec's output ends as a surface-fed encoder's would.
            codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    private final File PICTURES = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OTGCamera");
    private final File MOVIES = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "OTGCamera");

    /**
     * The same simulated camera serves every test; the photo test attaches a second one at another
     * address.
     */
    private final UsbDevice mCamera = camera("/dev/bus/usb/001/002", 0x1234, 0x5678);

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private boolean scanned(File file) {
        // Looks through every broadcast the app has sent for a media-scanner scan request whose
        // data is this file's URI.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && Uri.fromFile(file).equals(intent.getData())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void photoButtonSavesOneNumberedJpegPerCamera() throws IOException {
        // The stored counter sets the first photo number: 5 here, so two cameras give Photo_5 and
        // Photo_6 and leave the counter at 7.
        GlobalSettings.putInt(app, GlobalSettings.Name.PhotoNumber, 5);
        start();
        attach(mCamera, true);
        attach(camera("/dev/bus/usb/001/003", 0x1234, 0x5679), true);
        USBCameraPreview pane = activity.findViewById(R.id.camera_pane1);
        // Both photos are compared with the size of the frame shown in pane 1.
        int width = pane.getFrameShowingWidth();
        int height = pane.getFrameShowingHeight();
        assertTrue(width > 0);
        click(R.id.camera_rec_bar_take_photo);
        sleep(300);
        for (int number : new int[]{5, 6}) {
            File photo = new File(PICTURES, "Photo_" + number + ".jpg");
            BitmapFactory.Options options = new BitmapFactory.Options();
            BitmapFactory.decodeFile(photo.getPath(), options);
            // Every JPEG starts with the bytes FF D8, so these two bytes show the file is a JPEG.
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(Files.readAllBytes(photo.toPath()), 2));
            assertEquals(width, options.outWidth);
            assertEquals(height, options.outHeight);
            assertTrue(scanned(photo));
        }
        assertEquals(7, GlobalSettings.getInt(app, GlobalSettings.Name.PhotoNumber, 0));
        // Formatting the template with an empty argument gives its fixed opening text, which the
        // toast must start with.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.intubate_take_photo_complete, "")));
    }

    @Test
    public void photoAsksForStoragePermissionFirst() {
        // Storage permission is denied first, so the photo button asks for it and saves nothing
        // yet.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        attach(mCamera, true);
        click(R.id.camera_rec_bar_take_photo);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertFalse(new File(PICTURES, "Photo_1.jpg").exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the granted result lets the photo go ahead; with no stored counter it is
        // numbered 1.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        sleep(300);
        assertTrue(new File(PICTURES, "Photo_1.jpg").exists());
    }

    private void startRecording() {
        // The record button works while the record bar is shown, which a tap on the pane does.
        click(R.id.camera_pane1);
        click(R.id.camera_rec_bar_record_video);
    }

    @Test
    public void recordButtonRecordsVideoWithMetadata() {
        // The recording takes number 3, and the counter moves to 4 as soon as recording starts.
        GlobalSettings.putInt(app, GlobalSettings.Name.RecordNumber, 3);
        GlobalSettings.putString(app, GlobalSettings.Name.Hospital, "St. Mary");
        GlobalSettings.putString(app, GlobalSettings.Name.HospitalUnit, "ICU");
        start();
        attach(mCamera, true);
        startRecording();
        assertEquals(4, GlobalSettings.getInt(app, GlobalSettings.Name.RecordNumber, 0));
        // The indicator is visible while recording and becomes invisible once recording stops.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_recindicator).getVisibility());
        sleep(400);
        click(R.id.camera_rec_bar_record_video);
        settle();

        File video = new File(MOVIES, "Record_3.mp4");
        assertTrue(video.exists());
        VideoMetadata metadata = new VideoMetadata();
        assertTrue(metadata.readFromFile(new File(MOVIES, "Record_3.metadata").getPath()));
        assertEquals("St. Mary", metadata.mHospital);
        assertEquals("ICU", metadata.mHospitalUnit);
        assertEquals(1, metadata.mCameraFrameFormats.length);
        // The width and frame rate come from the simulated camera's frame format.
        assertEquals(1280, metadata.mCameraFrameFormats[0].mWidth);
        assertEquals(30, metadata.mCameraFrameFormats[0].mFps);
        assertTrue(metadata.mNumberOfFrames > 1);
        assertTrue(metadata.mRunningTimeInNs > 0);
        // The recording's timestamp must be less than a minute old.
        assertTrue(System.currentTimeMillis() - metadata.mDateTimeTaken.getTime() < 60000);
        assertEquals(activity.getString(R.string.intubate_recording_complete, video.getPath()), ShadowToast.getTextOfLatestToast());
        assertTrue(scanned(video));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_recindicator).getVisibility());
    }

    @Test
    public void droppedCameraStopsTheRecording() {
        start();
        attach(mCamera, true);
        startRecording();
        sleep(300);
        // Removing the camera mid-recording ends the recording: its metadata is written and the
        // indicator is hidden.
        detach(mCamera);
        assertTrue(new File(MOVIES, "Record_1.metadata").exists());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_recindicator).getVisibility());
    }
}
