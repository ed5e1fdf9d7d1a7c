/*
 * Shows up to two USB video cameras full screen, and records their combined picture to MP4 or
 * saves JPEG stills. The activity reports camera lists to onCameraListUpdated. It keeps
 * mOnScreenUSBCameras in pane order, selects an MJPEG format, starts streaming and binds each
 * camera to the preview pane at its paneIndex, then posts a layout refresh to the main thread.
 * Recording start and stop run on the activity's camera operation queue. While recording, a frame
 * callback on pane 0 feeds every recorded camera texture to one VideoEncoder; stopping writes a
 * metadata file and hands the video to the media scanner. Lifecycle callbacks switch mIsActive
 * through startCameras and stopCameras, and view changes from other work are posted through
 * mMainThreadHandler.
 */
package io.qualetor.otgcamera.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.USBCameraTexture;
import io.qualetor.otgcamera.camera.USBDeviceFilter;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.util.FadeAnimator;
import io.qualetor.otgcamera.util.MainThreadTimer;
import io.qualetor.otgcamera.util.RenderThread;
import io.qualetor.otgcamera.video.VideoEncoder;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class IntubateFragment extends MainActivity.FragmentBase {
    /**
     * Cameras currently owned by this screen; after onCameraListUpdated, list position and
     * paneIndex agree for running cameras, and at most two are kept.
     */
    private final ArrayList<UVCDevice> mOnScreenUSBCameras = new ArrayList<UVCDevice>();
    /**
     * Set once onStart has run; onFragmentBecameVisible restarts cameras only after that.
     */
    private boolean mIsStarted;
    /**
     * True between startCameras and stopCameras; onCameraListUpdated ignores every update while it
     * is false.
     */
    private boolean mIsActive;
    /**
     * Non-null exactly while a recording runs; the record button, cameraSnapshot and
     * cameraStopRecording all test it to decide what to do.
     */
    private VideoEncoder mEncoder;
    /**
     * Textures read by the frame callbacks; both cameraSnapshot and cameraStartRecording replace
     * this array when they set up their callbacks.
     */
    private USBCameraTexture[] mCamerasToEncode;
    /**
     * Record bar placement from the inflated layout, used in landscape or with a single pane.
     */
    private RelativeLayout.LayoutParams mRecordBarLayout1;
    /**
     * Copy of the first placement without bottom alignment, centred vertically with zero top and
     * bottom margins; used in portrait when the second pane is shown.
     */
    private RelativeLayout.LayoutParams mRecordBarLayout2;
    private LinearLayout mVideoPaneLayout;
    private RelativeLayout[] mPreviewPaneLayouts = new RelativeLayout[2];

    private USBCameraPreview[] mPreviewPanes = new USBCameraPreview[2];
    private TextView[] mCameraNames = new TextView[2];
    /**
     * Per-pane label shown instead of the preview when the device filter rejects that pane's
     * camera.
     */
    private TextView[] mCameraDisableds = new TextView[2];
    /**
     * Stays null if the filter XML cannot be parsed, and the filter check in onCameraListUpdated
     * is then skipped.
     */
    private USBDeviceFilter mDeviceFilter;

    private TextView mConnectCamerasPromptTextView;
    private RelativeLayout mRecordBar;
    private ImageButton mRecordButton;
    private ImageButton mPhotoButton;
    private FadeAnimator mRecordBarFadeAnimator;
    private View mRecIndicator;
    private MainThreadTimer mFlashRecTimer = new MainThreadTimer();
    private boolean mIsRecIndicatorBlinking;
    private boolean mRecIndicatorShown;
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Opaque token returned by displayWarningMessage, kept only so the same warning can be
     * cancelled later.
     */
    private Object mOrientationWarning = null;
    /**
     * Time in milliseconds of the last click on the root view, used to detect a double tap.
     */
    private long touchTime = 0;
    private MainActivity mMainActivity = MainActivity.getSharedMainActivity();

    private VideoMetadata mVideoMetadata;
    private String mVideoFileNameSansExt;
    private String mPhotoFileName;


    /**
     * After a tap on a pane, the record bar stays visible for 3000 ms.
     */
    private static final long recordBarDisplayInterval = 3000;
    /**
     * Fade duration handed to the record bar's FadeAnimator.
     */
    private static final long recordBarAnimationInterval = 200;
    /**
     * The indicator toggles every 500 ms, so one full on/off cycle of the blink takes one second.
     */
    private static final long flashRecIndicatorAtInterval = 500;
    /**
     * Hides the navigation and status bars in sticky immersive mode; enterFullScreen re-applies
     * these flags whenever any of them is cleared.
     */
    private static final int fullScreenFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;


    /**
     * Loads the saved preferences for this vid/pid/serial (or fresh defaults), installs them as
     * the device defaults, and then picks a frame format on the first streaming interface. It
     * first asks for the MJPEG format matching the preferred width, height and fps. Failing that,
     * it takes the first MJPEG format listed. If no MJPEG format is listed at all, it sets
     * errorCode 7. It returns true only when selectFrameFormat reports 0.
     */
    private boolean selectCameraFormat(UVCDevice cameraDevice) {
        USBCamera usbCamera = cameraDevice.usbCamera;
        // Relies on the camera exposing at least one streaming interface, since only index 0 is
        // ever used.
        int[] inputStreams = usbCamera.getStreamingInterfaces();
        int vid = cameraDevice.vid;
        int pid = cameraDevice.pid;
        String serialNumber = cameraDevice.serialNumber;
        USBCameraPreferences preferences =
                USBCameraPreferences.getPreferencesForCamera(vid, pid, serialNumber, false);
        if (preferences == null) {
            preferences = new USBCameraPreferences();
        }
        cameraDevice.setDefaultPreferences(preferences);

        USBCamera.FrameFormat[] frameFormats;
        USBCamera.FrameFormat frameFormat = usbCamera.pickSuitableFrameFormat(inputStreams[0], "MJPEG",
                new int[]{preferences.mFrameWidth, 0}, new int[]{preferences.mFrameHeight, 0},
                new int[]{preferences.mFps, 0});

        if (frameFormat == null) {
            frameFormats = usbCamera.getFrameTypeList(inputStreams[0], "MJPEG");
            if (frameFormats != null && frameFormats.length > 0) {
                frameFormat = frameFormats[0];
            } else {
                // No MJPEG frame format available.
                cameraDevice.errorCode = 7;
            }
        }
        // Selection is attempted only while errorCode is still 0, so a nonzero code already set on
        // the device makes this method return false without touching the camera.
        if (cameraDevice.errorCode == 0) {
            cameraDevice.errorCode = usbCamera.selectFrameFormat(inputStreams[0], frameFormat);
            if (cameraDevice.errorCode == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the on-screen camera set from a device list, then starts new cameras and moves
     * running ones to their panes. Any streaming failure returns early, which skips the remaining
     * cameras and the layout refresh.
     */
    @Override
    public void onCameraListUpdated(ArrayList<UVCDevice> usbDevices) {
        // Updates arriving while inactive are dropped; startCameras asks for a fresh update
        // through sendCameraUpdateToFragment once it has set mIsActive.
        if (!mIsActive) {
            return;
        }

        //第一部分:檢查是否有已出現錯誤但尚未被使用者注意
        // If an error dialog has been displayed, do nothing.
        for (UVCDevice existing : mOnScreenUSBCameras) {
            if (existing.state == UVCDevice.State.stateErrorDialogDisplayed) {
                return;
            }
        }
        for (UVCDevice fresh : usbDevices) {
            if (fresh.state == UVCDevice.State.stateErrorDialogDisplayed) {
                return;
            }
        }
        //第二部分:加入待顯示的鏡頭
        for (UVCDevice fresh : usbDevices) {
            if (fresh.state == UVCDevice.State.stateVideoInitialized) {
                // indexOf relies on equals, so a device reported again is not added a second time.
                if (mOnScreenUSBCameras.indexOf(fresh) < 0) {
                    mOnScreenUSBCameras.add(fresh);
                }
            }
        }

        //第三部分:清除未使用鏡頭
        // Assign pane indices and erase cameras in unexpected states.
        for (int i = 0; i < mOnScreenUSBCameras.size(); ) {
            UVCDevice f = mOnScreenUSBCameras.get(i);
            switch (f.state) {
                case statePermissionGranted:
                case stateVideoStopped:
                    ++i;
                    break;
                case stateVideoInitialized:
                case stateVideoStarted:
                    f.paneIndex = i;
                    ++i;
                    break;
                default:
                    // Any camera in an unexpected state stops the current recording, not just a
                    // recording of this camera, before it is detached and shut down.
                    cameraStopRecording();
                    if (f.previewPane != null) {
                        f.previewPane.setUSBCamera(null);
                        f.previewPane = null;
                    }
                    f.shutdown();
                    mOnScreenUSBCameras.remove(i);
                    break;
            }
        }
        //第四部分:重新調整待顯示者數量
        // Keep at most two cameras.
        while (mOnScreenUSBCameras.size() > 2) {
            // Removing index 2 repeatedly drops cameras from the end, so the two earliest entries
            // survive.
            mOnScreenUSBCameras.remove(2);
        }
        // Order two cameras by their pane preferences.
        if (mOnScreenUSBCameras.size() == 2) {
            USBCameraPreferences.Pane[] panes = new USBCameraPreferences.Pane[2];
            for (int i = 0; i < 2; ++i) {
                UVCDevice f = mOnScreenUSBCameras.get(i);
                USBCameraPreferences pref =
                        USBCameraPreferences.getPreferencesForCamera(f.vid, f.pid, f.serialNumber, false);
                panes[i] = pref != null ? pref.mPane : USBCameraPreferences.Pane.Auto;
            }
            // Swaps when the first camera asks for Second and the other does not, or the second
            // asks for First and the other does not. Example: {Second, Auto} swaps, giving
            // paneIndex 1 and 0, while {Second, Second} and {First, First} keep their order.
            if ((panes[0] == USBCameraPreferences.Pane.Second && panes[1] != USBCameraPreferences.Pane.Second) ||
                    (panes[1] == USBCameraPreferences.Pane.First && panes[0] != USBCameraPreferences.Pane.First)) {
                UVCDevice tmp0 = mOnScreenUSBCameras.get(0);
                UVCDevice tmp1 = mOnScreenUSBCameras.get(1);
                mOnScreenUSBCameras.remove(0);
                mOnScreenUSBCameras.add(tmp0);
                tmp0.paneIndex = 1;
                tmp1.paneIndex = 0;
            }
        }

        // Starts streaming for all initialized USBCamera devices.
        for (UVCDevice f : mOnScreenUSBCameras) {
            // Uses the paneIndex settled above, which is 0 or 1 for initialized and started
            // cameras.
            USBCameraPreview preview = mPreviewPanes[f.paneIndex];

            switch (f.state) {
                case stateVideoInitialized:
                    if (!selectCameraFormat(f)) {
                        // Error code 9 is answered with a device reset; every other failure code
                        // goes to the activity's error dialog.
                        if (f.errorCode == 9) {
                            f.resetDevice();
                        } else {
                            mMainActivity.cameraDisplayErrorDialogIfNeeded(f);
                        }
                        return;
                    }
                    f.errorCode = f.usbCamera.startStreaming(null, 1);
                    if (f.errorCode == 0) {
                        // Read saved preferences for this camera.
                        USBCameraPreferences pref =
                                USBCameraPreferences.getPreferencesForCamera(f.vid, f.pid, f.serialNumber, false);
                        if (pref != null) {
                            f.usbCamera.readPreferences(pref);       // Initialize settings from preferences.
                        }
                        // Start streaming.
                        if (f.previewPane != null) {
                            f.previewPane.setUSBCamera(null);
                        }
                        f.previewPane = preview;
                        preview.setUSBCamera(f.usbCamera);
                        // Marking the camera started makes later updates take the pane-move path
                        // instead of restarting the stream.
                        f.state = UVCDevice.State.stateVideoStarted;
                        try {
                            if (mDeviceFilter != null) {
                                // Posted because it changes views; a camera the filter does not
                                // match gets the disabled label in place of its preview.
                                mMainThreadHandler.post(() ->
                                        updateCameraDisabledVisible(
                                                !mDeviceFilter.matchesHostDevice(f.device), f.paneIndex, f.device));
                            }
                        } catch (Exception e) {
                            mEncoder = null;
                            return;
                        }
                    } else {
                        if (f.errorCode == 9) {
                            f.resetDevice();
                        } else {
                            mMainActivity.cameraDisplayErrorDialogIfNeeded(f);
                        }
                        return;
                    }
                    break;
                case stateVideoStarted:
                    // The pane changed, for example after the swap above. The old pane is cleared
                    // only if it still shows this camera, and then the camera is bound to its new
                    // pane.
                    if (preview != f.previewPane) {
                        f.previewPane.setUSBCameraIfPreviousValuesMatches(null, f.usbCamera);
                        f.previewPane = preview;
                        preview.setUSBCamera(f.usbCamera);
                    }
                    break;
                default:
                    break;
            }
        }
        //第七部分:更新ui
        int numberOfCameras = mOnScreenUSBCameras.size();
        mMainThreadHandler.post(() -> updateVideoPaneLayout(getView(), numberOfCameras));
    }

    /**
     * Takes one JPEG per on-screen camera. It refuses while recording or with no cameras, and asks
     * for write permission first, retrying itself once permission is granted. For each camera it
     * installs a one-shot frame callback on pane i. It relies on list position i matching
     * paneIndex i, which onCameraListUpdated arranges.
     */
    private void cameraSnapshot() {
        if (!isWritePermissionGranted()){
            askForWritePermission(()->cameraSnapshot(), null);
            return;
        }
        if(mEncoder != null){
            return;
        }
        if (mOnScreenUSBCameras.size() == 0) {
            return;
        }
        String strDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "OTGCamera";
        File dirPhoto = new File(strDir);
        // mkdirs returns false when the directory already exists, so the isDirectory check is what
        // rejects a real failure.
        if (!dirPhoto.mkdirs() && !dirPhoto.isDirectory()) {
            return;
        }
        int numberOfCameras = mOnScreenUSBCameras.size();
        mCamerasToEncode = new USBCameraTexture[mOnScreenUSBCameras.size()];

        for (int i = 0; i < numberOfCameras; ++i) {
            USBCamera.FrameFormat frameFormat = mOnScreenUSBCameras.get(i).usbCamera.getCurrentFormat();
            mCamerasToEncode[i] = mOnScreenUSBCameras.get(i).previewPane.getCameraTexture();

            // The photo is scaled to the size the pane shows, not the camera size. Example: a
            // 1280x720 frame shown at 960x540 is saved as a 960x540 JPEG.
            int showsW = mPreviewPanes[i].getFrameShowingWidth();
            int showsH = mPreviewPanes[i].getFrameShowingHeight();
            int photoW = frameFormat.getWidth();
            int photoH = frameFormat.getHeight();
            int camerIdx = i;
            mPreviewPanes[i].setCameraFrameCallback(new USBCameraPreview.CameraFrameCallback() {
                @Override
                public void newFrame(long presentationTimeNs) {
                    // Runs on the next frame of this pane. It reserves the next photo number
                    // (Photo_1.jpg first, then 2, and so on), grabs the full camera frame, scales
                    // and compresses it at quality 95, writes and announces the file, and finally
                    // removes itself so only one photo is taken.
                    synchronized (this) {
                        //get Photo number
                        int photoNumber = GlobalSettings.getInt(getContext(), GlobalSettings.Name.PhotoNumber, 1);

                        mPhotoFileName = String.format(Locale.US, "%s%sPhoto_%d.jpg",
                                strDir, File.separator, photoNumber);
                        // The counter is advanced before the file is written, so a failed write
                        // still uses up that number.
                        GlobalSettings.putInt(getContext(), GlobalSettings.Name.PhotoNumber, photoNumber + 1);

                        //get bitmap
                        Bitmap picture = mCamerasToEncode[camerIdx].getBitmap(0, 0, photoW, photoH);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        Log.d("PREVIEW", String.format("width: %d, height:%d", photoW, photoH));

                        //create Bitmap
                        Bitmap att4 = Bitmap.createScaledBitmap(picture, showsW, showsH, true);
                        //compress bitmap
                        att4.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                        //get byte[]
                        byte[] byteArray = stream.toByteArray();

                        //saveFile
                        try {
                            File f = new File(mPhotoFileName);
                            FileOutputStream fos = new FileOutputStream(f);
                            fos.write(byteArray);
                            fos.close();
                            Toast.makeText(mMainActivity,
                                    mMainActivity.getString(R.string.intubate_take_photo_complete, mPhotoFileName),
                                    Toast.LENGTH_LONG).show();
                            //make file valid to scan
                            scanFileAsync(mPhotoFileName);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        //recycle bitmap
                        att4.recycle();
                        //release callback
                        mPreviewPanes[camerIdx].setCameraFrameCallback(null);
                    }
                }
            });
        }
    }

    /**
     * Runs on the camera operation queue. It does nothing if already recording or with no cameras.
     * It fills metadata (date, each camera's width/height/fps, hospital and unit), reserves
     * Record_N as the shared base name of the .mp4 and .metadata files, and creates the encoder.
     * After that, frames from pane 0 drive composition of all camera textures.
     */
    private void cameraStartRecording() {
        if (mEncoder != null || mOnScreenUSBCameras.size() == 0) {
            return;
        }
        String strDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + "OTGCamera";
        File dirMovies = new File(strDir);
        if (!dirMovies.mkdirs() && !dirMovies.isDirectory()) {
            return;
        }
        mVideoMetadata = new VideoMetadata();

        // Log video recording date.
        mVideoMetadata.mDateTimeTaken = new Date();

        // Log frame formats of all recorded cameras.
        mVideoMetadata.mCameraFrameFormats = new VideoMetadata.CameraFrameFormat[mOnScreenUSBCameras.size()];
        for (int i = 0; i < mOnScreenUSBCameras.size(); ++i) {
            final USBCamera.FrameFormat frameFormat =
                    mOnScreenUSBCameras.get(i).usbCamera.getCurrentFormat();
            // An anonymous subclass whose instance initializer copies the format captured in the
            // final local.
            mVideoMetadata.mCameraFrameFormats[i] =
                    new VideoMetadata.CameraFrameFormat() {
                        {
                            mWidth = frameFormat.getWidth();
                            mHeight = frameFormat.getHeight();
                            mFps = frameFormat.getFps();
                        }
                    };
        }

        // Get hospital info
        mVideoMetadata.mHospital = GlobalSettings.getString(getContext(), GlobalSettings.Name.Hospital, "");
        mVideoMetadata.mHospitalUnit = GlobalSettings.getString(getContext(), GlobalSettings.Name.HospitalUnit, "");

        // Log record number and increment.
        int recordNumber = GlobalSettings.getInt(getContext(), GlobalSettings.Name.RecordNumber, 1);
        mVideoFileNameSansExt = String.format(Locale.US, "%s%sRecord_%d",
                strDir, File.separator, recordNumber);
        // The record number is consumed even if the encoder below fails to open.
        GlobalSettings.putInt(getContext(), GlobalSettings.Name.RecordNumber, recordNumber + 1);


        try {
            // Resolution hard coded for now.
            mEncoder = new VideoEncoder(1920, 1080, 10000000, 30,
                    new File(mVideoFileNameSansExt + ".mp4"));
        } catch (IOException e) {
            mEncoder = null;
            return;
        }

        // Get surface texture of all recorded cameras.
        int numberOfCameras = mOnScreenUSBCameras.size();
        mCamerasToEncode = new USBCameraTexture[mOnScreenUSBCameras.size()];
        for (int i = 0; i < numberOfCameras; ++i) {
            mCamerasToEncode[i] = mOnScreenUSBCameras.get(i).previewPane.getCameraTexture();
        }

        // Start encoder and set new frame callback.
        RenderThread.render(mEncoder::initializeRenderObjects);
        mEncoder.startRecording();
        // Only pane 0's callback drives encoding, so the output frame pace and timestamps follow
        // the camera in pane 0, while every texture in mCamerasToEncode is composed into each
        // frame.
        mPreviewPanes[0].setCameraFrameCallback(new USBCameraPreview.CameraFrameCallback() {
            @Override
            public void newFrame(long presentationTimeNs) {
                synchronized (this) {
                    // The callback can still fire after cameraStopRecording clears mEncoder, so a
                    // null encoder is ignored.
                    if (mEncoder != null) {
                        mEncoder.composeFrame(mCamerasToEncode, presentationTimeNs);
                    }
                }
            }
        });
        mMainThreadHandler.post(() -> {
            mRecordButton.setImageResource(R.drawable.stop_button_selector);
            startRecIndicatorBlinking();
        });
    }

    /**
     * Does nothing when not recording. Removing the callback first stops new frames before the
     * encoder stops. The local copy lets the field be cleared while frame count, running time and
     * file name are still read from the encoder that just finished.
     */
    private void cameraStopRecording() {
        if (mEncoder == null) {
            return;
        }
        mPreviewPanes[0].setCameraFrameCallback(null);
        mEncoder.stopRecording();
        VideoEncoder encoder = mEncoder;
        String fileName = encoder.getFileName();
        mEncoder = null;
        final long numberOfFrames = encoder.getNumberOfFrames();
        // A recording with no frames gets no metadata file, no toast and no media scan.
        if (numberOfFrames > 0) {
            mVideoMetadata.mRunningTimeInNs = encoder.getRunningTimeInNs();
            mVideoMetadata.mNumberOfFrames = numberOfFrames;
            mVideoMetadata.saveToFile(mVideoFileNameSansExt + ".metadata");
        }
        // GPU objects are released on the render thread, where initializeRenderObjects created
        // them.
        RenderThread.render(encoder::releaseRenderObjects);
        mMainThreadHandler.post(() -> {
                    mRecordButton.setImageResource(R.drawable.rec_button_record_video);
                    stopRecIndicatorBlinking();
                    // Hides the record bar only when a pane is showing; with no cameras the bar
                    // stays up.
                    if (mPreviewPanes[0].getVisibility() == View.VISIBLE ||
                            mPreviewPanes[1].getVisibility() == View.VISIBLE) {
                        mRecordBarFadeAnimator.hide();
                    }
                    if (numberOfFrames > 0) {   // Don't show toast if no frame has been written.
                        Toast.makeText(mMainActivity,
                                mMainActivity.getString(R.string.intubate_recording_complete, fileName),
                                Toast.LENGTH_LONG).show();
                        scanFileAsync(fileName);
                    }
                }
        );
    }

    /**
     * Broadcasts a media-scanner request with a file URI so the new photo or video is indexed.
     */
    public void scanFileAsync(String filename) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filename));
        scanIntent.setData(uri);
        getContext().sendBroadcast(scanIntent);
    }

    /**
     * Pane containers follow the count: 0 hides both, 1 shows the first, 2 shows both. Visibility
     * is set first because updateRecordBarLayout and warnIfWrongOrientation both read the second
     * pane's visibility.
     */
    private void updateVideoPaneLayout(View view, int numberOfCameras) {

        // Updates panes.
        mPreviewPaneLayouts[0].setVisibility(numberOfCameras >= 1 ? View.VISIBLE : View.GONE);
        mPreviewPaneLayouts[1].setVisibility(numberOfCameras >= 2 ? View.VISIBLE : View.GONE);
        // Treated as landscape when the fragment has no activity.
        boolean isPortraitOrientation = getActivity() != null &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        updateRecordBarLayout(isPortraitOrientation);
        warnIfWrongOrientation(isPortraitOrientation);
        // INVISIBLE rather than GONE keeps the buttons' space in the bar when there is no camera.
        view.findViewById(R.id.camera_rec_bar_record_video).
                setVisibility(numberOfCameras > 0 ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.camera_rec_bar_take_photo).
                setVisibility(numberOfCameras > 0 ? View.VISIBLE : View.INVISIBLE);
        //update layouts' shown or not
        if (numberOfCameras == 0) {
            // With no camera the bar is shown; otherwise it is hidden until a tap on a pane shows
            // it for a while.
            mRecordBarFadeAnimator.show();
        } else {
            mRecordBarFadeAnimator.hide();
        }
        //show layouts
        for (TextView label : mCameraNames) {
            label.setVisibility(numberOfCameras == 2 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses the manufacturer name, else the product name. On platforms lacking these methods the
     * error is logged and the name stays empty. When visible is true, the disabled label and the
     * record bar are shown and the pane's preview is hidden; the connect prompt gets the
     * visibility opposite to the label.
     */
    private void updateCameraDisabledVisible(boolean visible, int paneIndex, UsbDevice device) {
        String productname = "";
        try { productname = device.getManufacturerName(); if (productname == null) {
            productname = device.getProductName();
        } }
        catch (NoSuchMethodError e) { e.printStackTrace(); }

        String errorMessage = getContext().getString(R.string.device_filter_error,
                productname, device.getVendorId(), device.getProductId());
        mCameraDisableds[paneIndex].setText(errorMessage);
        mCameraDisableds[paneIndex].setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mRecordBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mPreviewPanes[paneIndex].setVisibility(
                visible ? View.INVISIBLE : View.VISIBLE);
        mConnectCamerasPromptTextView.setVisibility(
                visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Repeated calls are ignored. The indicator shows at once, then toggles every 500 ms: visible
     * at 0, hidden at 500, visible again at 1000.
     */
    public void startRecIndicatorBlinking() {
        if (mIsRecIndicatorBlinking) {
            return;
        }
        mIsRecIndicatorBlinking = true;
        // Show immediately.
        mRecIndicator.setVisibility(View.VISIBLE);
        mRecIndicatorShown = true;
        // Flashes at flashRecIndicatorAtInterval.
        mFlashRecTimer.schedule(() -> {
            mRecIndicatorShown ^= true;
            mRecIndicator.setVisibility(mRecIndicatorShown ? View.VISIBLE : View.INVISIBLE);
        }, flashRecIndicatorAtInterval, flashRecIndicatorAtInterval);
    }

    /**
     * Leaves the indicator hidden, whatever phase the blink was in.
     */
    public void stopRecIndicatorBlinking() {
        if (!mIsRecIndicatorBlinking) {
            return;
        }
        mFlashRecTimer.cancel();
        mIsRecIndicatorBlinking = false;
        mRecIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Inflates the layout, caches the pane, label and bar views in index order 0 then 1, wires the
     * buttons, builds the two record-bar placements, and starts from the zero-camera layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_intubate, container, false);
        // Two clicks less than 200 ms apart leave this screen. Example: clicks at 1000 and 1150 ms
        // differ by 150, so the second click pops the fragment. touchTime is refreshed on every
        // click.
        view.setOnClickListener(v -> {
            // double tap returns
            if(System.currentTimeMillis() - touchTime < 200 ) {
                popFragment();
            }
            touchTime = System.currentTimeMillis();
        });
        Runnable showRecordBarHandler = () -> {
            mRecordBarFadeAnimator.show(recordBarDisplayInterval);
        };
        try {
            mDeviceFilter = new USBDeviceFilter(
                    view.getContext().getResources().getXml(R.xml.device_filter));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mVideoPaneLayout = view.findViewById(R.id.camera_layout);
        mConnectCamerasPromptTextView = view.findViewById(R.id.connect_cameras_prompt);
        mPreviewPaneLayouts[0] = view.findViewById(R.id.camera_pane1_layout);
        mPreviewPaneLayouts[1] = view.findViewById(R.id.camera_pane2_layout);
        mPreviewPanes[0] = view.findViewById(R.id.camera_pane1);
        mPreviewPanes[1] = view.findViewById(R.id.camera_pane2);
        mPreviewPanes[0].setSingleTapHandler(showRecordBarHandler);
        mPreviewPanes[1].setSingleTapHandler(showRecordBarHandler);
        mCameraNames[0] = view.findViewById(R.id.camera_pane1_name);
        mCameraNames[1] = view.findViewById(R.id.camera_pane2_name);
        mCameraDisableds[0] = view.findViewById(R.id.camera_pane1_disabled);
        mCameraDisableds[1] = view.findViewById(R.id.camera_pane2_disabled);
        mRecordBar = view.findViewById(R.id.camera_rec_bar);
        mRecordButton = view.findViewById(R.id.camera_rec_bar_record_video);
        // Starts only when not recording and the bar is visible; every other press posts a stop,
        // which does nothing on the queue when no recording is running.
        mRecordButton.setOnClickListener(v -> {
            if (mEncoder == null && mRecordBarFadeAnimator.isVisible()) {
                startRecording();
            } else {
                stopRecording();
            }
        });
        mPhotoButton = view.findViewById(R.id.camera_rec_bar_take_photo);
        mPhotoButton.setOnClickListener(v -> cameraSnapshot());

        // The bar starts hidden, and FadeAnimator controls it from then on.
        mRecordBar.setVisibility(View.INVISIBLE);
        mRecordBarFadeAnimator = new FadeAnimator(mRecordBar, recordBarAnimationInterval);
        // This is the inflated view's own params object; the second placement is built from a copy
        // so the original stays intact.
        mRecordBarLayout1 = ((RelativeLayout.LayoutParams) mRecordBar.getLayoutParams());
        mRecordBarLayout2 = new RelativeLayout.LayoutParams(mRecordBarLayout1);
        mRecordBarLayout2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mRecordBarLayout2.setMargins(
                mRecordBarLayout1.leftMargin, 0, mRecordBarLayout1.rightMargin, 0);
        mRecordBarLayout2.addRule(RelativeLayout.CENTER_VERTICAL);
        mRecIndicator = view.findViewById(R.id.camera_recindicator);
        view.findViewById(R.id.camera_rec_bar_settings).setOnClickListener(
                v -> pushFragment(new SettingsFragment()));
        mIsRecIndicatorBlinking = false;
        mRecIndicator.setVisibility(View.INVISIBLE);
        mRecIndicatorShown = false;
        updateVideoPaneLayout(view, 0);
        // Landscape places the panes side by side; otherwise they are stacked.
        mVideoPaneLayout.setOrientation(
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                        LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        view.findViewById(R.id.camera_crash).setVisibility(View.GONE);

        return view;
    }

    /**
     * Adds the full-screen flags and installs a listener that puts them back whenever the system
     * clears any of them, such as after a swipe shows the bars.
     */
    private void enterFullScreen() {
        View decorView = mMainActivity.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & fullScreenFlags) !=
                    fullScreenFlags) {
                decorView.setSystemUiVisibility(
                        decorView.getSystemUiVisibility() | fullScreenFlags);
            }
        });
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | fullScreenFlags);
    }

    /**
     * The listener is removed before the flags are cleared, or it would immediately set them
     * again.
     */
    private void exitFullScreen() {
        View decorView = getActivity().getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(null);
        decorView.setSystemUiVisibility(
                decorView.getSystemUiVisibility() & ~fullScreenFlags);
    }


    /**
     * Stops the blink and hides the bar at once, then releases the panes' GPU resources on the
     * camera operation queue, where recording and streaming work also runs.
     */
    @Override
    public void onDestroy() {
        stopRecIndicatorBlinking();
        mRecordBarFadeAnimator.hideInstantly();
        mFlashRecTimer.cancel();
        mMainActivity.postOnCameraOperationQueue(() -> {
            if (mPreviewPanes[0] != null) {
                mPreviewPanes[0].releaseGPUResources();
            }
            if (mPreviewPanes[1] != null) {
                mPreviewPanes[1].releaseGPUResources();
            }
        });
        super.onDestroy();
    }

    /**
     * Asks for write permission first and retries itself once granted; the recording itself starts
     * on the camera operation queue.
     */
    private void startRecording() {
        if(!isWritePermissionGranted()){
            askForWritePermission(()->startRecording(), null);
            return;
        }
        mMainActivity.postOnCameraOperationQueue(this::cameraStartRecording);
    }

    private void stopRecording() {
        mMainActivity.postOnCameraOperationQueue(this::cameraStopRecording);
    }

    /**
     * Repeated calls are ignored. mIsActive is set before the update is requested so
     * onCameraListUpdated accepts it.
     */
    private void startCameras() {
        if (mIsActive) {
            return;
        }
        mIsActive = true;
        mMainActivity.sendCameraUpdateToFragment();
        enterFullScreen();
    }

    /**
     * After marking the screen inactive, it stops any recording and the streaming of started
     * cameras on the camera queue. Each such camera goes back to stateVideoInitialized with no
     * pane, so the next startCameras update restarts it by the initialized path.
     */
    private void stopCameras() {
        if (!mIsActive) {
            return;
        }
        exitFullScreen();
        mIsActive = false;
        mRecordBarFadeAnimator.hideInstantly();
        mRecordBar.setAnimation(null);
        mMainActivity.postOnCameraOperationQueue(() -> {
            cameraStopRecording();
            for (UVCDevice f : mOnScreenUSBCameras) {
                if (f.state == UVCDevice.State.stateVideoStarted) {
                    f.usbCamera.stopStreaming();
                    f.state = UVCDevice.State.stateVideoInitialized;
                    if (f.previewPane != null) {
                        f.previewPane.setUSBCamera(null);
                        f.previewPane = null;
                    }
                }
            }
        });
    }

    /**
     * The vertically centred placement is used only in portrait with both panes shown.
     */
    private void updateRecordBarLayout(boolean isPortraitOrientation) {
        mRecordBar.setLayoutParams(isPortraitOrientation &&
                mPreviewPaneLayouts[1].getVisibility() == View.VISIBLE ?
                mRecordBarLayout2 : mRecordBarLayout1);
    }

    /**
     * Any earlier warning is cancelled first. Two panes expect portrait and one pane expects
     * landscape, and a warning is shown when the orientation differs; with no panes no warning is
     * shown.
     */
    private void warnIfWrongOrientation(boolean isPortraitOrientation) {
        // Removes warning message.
        if (mOrientationWarning != null) {
            mMainActivity.cancelWarningMessage(mOrientationWarning);
            mOrientationWarning = null;
        }
        if (mPreviewPaneLayouts[1].getVisibility() == View.VISIBLE) {
            if (!isPortraitOrientation) {
                mOrientationWarning = mMainActivity.displayWarningMessage(
                        getString(R.string.intubate_rotate_to_portrait), false);
            }
        } else if (mPreviewPaneLayouts[0].getVisibility() == View.VISIBLE) {
            if (isPortraitOrientation) {
                mOrientationWarning = mMainActivity.displayWarningMessage(
                        getString(R.string.intubate_rotate_to_landscape), false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsStarted = true;
        // onStart may run while the fragment is hidden; startCameras ignores repeated calls once
        // active.
        startCameras();
    }

    @Override
    public void onStop() {
        stopCameras();
        super.onStop();
    }

    @Override
    public void onFragmentBecameInvisible() {
        stopCameras();
        if (mOrientationWarning != null) {
            mMainActivity.cancelWarningMessage(mOrientationWarning);
            mOrientationWarning = null;
        }
    }

    @Override
    public void onFragmentBecameVisible() {
        if (mIsStarted) {
            startCameras();
        }
    }

    @Override
    public void onOrientationChanged(boolean isPortraitOrientation) {
        mVideoPaneLayout.setOrientation(isPortraitOrientation ?
                LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        updateRecordBarLayout(isPortraitOrientation);
        warnIfWrongOrientation(isPortraitOrientation);
    }

    @Override
    public boolean suppressBatteryWarning() {
        // When there are cameras on the screen, no need to display battery warning.
        return mPreviewPaneLayouts[0].getVisibility() == View.VISIBLE ||
                mPreviewPaneLayouts[1].getVisibility() == View.VISIBLE;
    }
}
