/*
 * Runs the app's main screen. It keeps a stack of full-screen fragments, tracks attached USB video
 * cameras, and passes battery and orientation changes to the visible fragment. USB attach, detach
 * and permission broadcasts, plus the activity's start and stop, hand work to one single-thread
 * executor. That executor moves each camera through UVCDevice states: listed, permission asked or
 * granted, opened and initialized, stopped, or in error with a dialog shown. After such changes
 * the current fragment gets the camera list through onCameraListUpdated. A static reference lets
 * the nested FragmentBase reach the activity to push or pop fragments and post camera work.
 */
package io.qualetor.otgcamera;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.fragments.IntubateFragment;
import io.qualetor.otgcamera.fragments.MainMenuFragment;
import io.qualetor.otgcamera.util.FadeAnimator;
import io.qualetor.otgcamera.util.MainThreadTimer;
import io.qualetor.otgcamera.util.RenderThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

public class MainActivity extends AppCompatActivity {

    static final String TAG = MainActivity.class.getName();

    /**
     * Action string of the PendingIntent passed to UsbManager.requestPermission;
     * mUsbPermissionReceiver filters on it to learn the user's answer.
     */
    private static final String ACTION_USB_PERMISSION = "io.qualetor.otgcamera.USB_PERMISSION";

    /**
     * A battery percentage below this value raises the low-battery banner, unless the device is
     * charging or the fragment suppresses it.
     */
    public final static float BATTERY_LOW_THRESHOLD = 25.0f;

    public final static float BATTERY_FULL_THRESHOLD = 90.0f;

    /**
     * Minimum gap in milliseconds between two low-battery banners, compared against a monotonic
     * clock in mBatteryWarningLastTime.
     */
    public static final long BATTERY_WARNING_MIN_TIME_DELTA = 10000; // 10 seconds

    /**
     * How long, in milliseconds, a long-duration warning stays in the banner before FadeAnimator
     * is told to fade it.
     */
    private static final long warningDisplayInterval = 3000; // 3 seconds

    private static final long warningAnimationInterval = 200; // 0.2 second

    private TextView mWarningMessageView;

    private FadeAnimator mWarningFadeAnimator;

    /**
     * Key returned by displayWarningMessage for the current battery banner, kept so it can be
     * cancelled once charging starts or the level recovers; null when none is shown.
     */
    private Object mBatteryWarningMessage = null;

    private Object mDeviceConnectMessage = null;

    /**
     * Millisecond timestamp of the last battery warning from System.nanoTime; 0 means no warning
     * has been shown yet, so the first low reading always warns.
     */
    private long mBatteryWarningLastTime = 0;

    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // A missing extra gives -1, which counts as neither charging nor full.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            final boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ||
                    (status == BatteryManager.BATTERY_STATUS_FULL);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level over scale gives a percentage, e.g. level 20 with scale 100 gives 20.0, which
            // is below the 25 threshold and so warns when not charging.
            final float percentage = (float)level / (float)scale * 100.0f;

            Log.d(TAG, String.format("Battery receiver: status=%d, level=%.0f", status, percentage));

            // The broadcast can arrive off the UI thread, so fragment callbacks and the warning
            // views are touched only inside runOnUiThread.
            runOnUiThread(() -> {
                // Every fragment on the stack gets the update, not only the visible one, so hidden
                // fragments stay current.
                for (FragmentBase fragment : mFragments) {
                    fragment.onBatteryStatusUpdate(isCharging, percentage);
                }

                //Check for low battery and give warnings for same. Avoiding superffluous warnings unless deemed absolutely necessary!!
                if(isCharging || (percentage>=BATTERY_LOW_THRESHOLD) || ((mCurrentUIFragment != null) && mCurrentUIFragment.suppressBatteryWarning()))
                {
                    // Charging, a recovered level or a fragment that suppresses warnings removes
                    // any banner still shown from an earlier low reading.
                    if(mBatteryWarningMessage != null) {
                        cancelWarningMessage(mBatteryWarningMessage);
                        mBatteryWarningMessage = null;
                    }
                } else {
                    // nanoTime is divided down to milliseconds so the gap is measured on a
                    // monotonic clock that wall-clock changes do not shift.
                    long now = System.nanoTime()/1000000; //miliseconds
                    // Throttle example: last warning at 8000 ms and now at 15000 ms gives a gap of
                    // 7000, not over 10000, so no new banner; at 19000 ms the gap of 11000 warns
                    // again.
                    if(mBatteryWarningLastTime == 0 || (now-mBatteryWarningLastTime > BATTERY_WARNING_MIN_TIME_DELTA)) {
                        //warn the user at the most every 10 seconds.
                        mBatteryWarningMessage = displayWarningMessage(getString(R.string.battery_warning_test), true);
                        mBatteryWarningLastTime = now;
                    }
                }
            });
        }
    };

    /**
     * Mirrors the fragment manager's contents; the bottom entry is the root fragment and the top
     * entry is always mCurrentUIFragment.
     */
    private Stack<FragmentBase> mFragments = new Stack<>();

    private FragmentBase mCurrentUIFragment;

    private KioskMode mKioskMode;

    /**
     * True between onStart and onStop; queued camera work and receivers check it so no permission
     * requests or re-scans run while the activity is hidden.
     */
    private boolean mIsActive;

    private UsbManager mUsbManager;

    /**
     * Cameras known to the activity, matched by USB device name; it is mostly read and changed
     * from tasks on mCameraOperationQueue.
     */
    private final ArrayList<UVCDevice> mUSBCameras = new ArrayList<>();

    /**
     * One worker thread runs camera tasks one after another, so state changes to mUSBCameras and
     * each UVCDevice from broadcasts, lifecycle and error callbacks do not overlap.
     */
    private final ExecutorService mCameraOperationQueue = Executors.newSingleThreadExecutor();

    private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Broadcasts without a device extra are ignored.
                if (usbDevice == null) return;
                final String deviceName = usbDevice.getDeviceName();
                final boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                // The camera list is searched on the camera queue so this runs in order with other
                // camera state changes.
                mCameraOperationQueue.execute(() -> {
                    for (UVCDevice device : mUSBCameras) {
                        if (deviceName.equals(device.deviceName)) {
                            // Only the device whose name matches gets the answer; an unknown name
                            // is dropped silently.
                            device.state = permissionGranted ? UVCDevice.State.statePermissionGranted : UVCDevice.State.statePermissionDenied;
                            // While hidden, the state is only recorded; onStart later calls
                            // cameraAddAllDevices, which resumes setup for granted devices.
                            if (mIsActive) {
                                cameraUpdateDevices();
                            }
                            break;
                        }
                    }
                });
            }
        }
    };

    private final BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.d("USBCamera", "Received MSG Detach");

            if(null == action)
                return;

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Detaches while inactive are not handled here; onStart then re-scans the
                // connected devices.
                if (!mIsActive) {
                    return;
                }

                final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if ( usbDevice == null ) return;

                final String deviceName = usbDevice.getDeviceName();
                Log.d("USBCamera", "Detached");
                mCameraOperationQueue.execute(() -> {
                    UVCDevice device = null;
                    for (int i = 0; i < mUSBCameras.size(); i++) {
                        if (deviceName.equals(mUSBCameras.get(i).deviceName)) {
                            device = mUSBCameras.get(i);
                            // Removal happens before the state checks, so a detached device leaves
                            // the list even when it is skipped below.
                            mUSBCameras.remove(i);
                            break;
                        }
                    }
                    if (null == device) return;
                    // A device showing an error dialog is not shut down here; the dialog's OK
                    // handler does the shutdown and the refresh.
                    if (device.state == UVCDevice.State.stateErrorDialogDisplayed) return;
                    device.shutdown();
                    device.state = UVCDevice.State.stateDeviceGone;
                    // Tells the visible fragment that the list shrank.
                    cameraNotifyCurrentFrame();
                });
            }
        }
    };

    /**
     * Set by the first onCreate, onStart or onResume that finds it null, and cleared in onDestroy;
     * FragmentBase helpers route every call through it.
     */
    private static MainActivity mSharedMainActivity = null;

    public static MainActivity getSharedMainActivityOrNull() {
        return mSharedMainActivity;
    }

    /**
     * Throws IllegalStateException instead of returning null, for callers that need a live
     * activity.
     */
    public static MainActivity getSharedMainActivity() {
        MainActivity activity = getSharedMainActivityOrNull();
        if (activity == null) {
            throw new IllegalStateException("Activity doesn't exist");
        }
        return activity;
    }

    /**
     * Decides whether a USB device should be treated as a camera, and shows a toast with its name,
     * ids and class on the UI thread for each device checked.
     */
    private boolean isRightKindOfDevice(final UsbDevice device) {
        int deviceCount = device.getInterfaceCount();
        runOnUiThread(() ->{
                String manufacturer = "", product = "";
                // The manufacturer and product getters do not exist on older Android versions, so
                // that error is caught and empty strings are shown instead.
                try {
                    manufacturer = device.getManufacturerName();
                    product = device.getProductName();
                } catch(NoSuchMethodError nm) { // Older OS error
                    nm.printStackTrace();
                }
                mDeviceConnectMessage = displayWarningMessage(String.format("Device connected(%d): %s - %s (%s[%d:%d][%4x:%4x])", deviceCount, device.getDeviceName(), manufacturer, product, device.getDeviceClass(), device.getDeviceSubclass(), device.getProductId(), device.getVendorId()),false);
        });

        Log.d("USBCamera", String.format("Device count %d: %s", deviceCount, device.toString()));

        // A device reporting no interfaces is still accepted when its description contains the USB
        // bus path.
        if(deviceCount == 0 && device.toString().contains("/dev/bus/usb")) return true;

        for (int iface = 0; iface < device.getInterfaceCount(); ++iface) {
            UsbInterface interfaceObj = device.getInterface(iface);
            Log.d(TAG, String.format("usbInterface class: %s, subclass: %s", interfaceObj.getInterfaceClass(), interfaceObj.getInterfaceSubclass()));
            // Any interface with the video class and subclass 0x02 is enough to accept the device.
            if (interfaceObj.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO && interfaceObj.getInterfaceSubclass() == 0x02) {
                return true;
            }
        }

        // Otherwise the device-level class decides: video class, or hub class with subclass 4.
        return device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO ||
                (device.getDeviceClass() == UsbConstants.USB_CLASS_HUB && device.getDeviceSubclass() == 4);
    }

    /**
     * Returns true only when the device passes the camera check and its name is not already
     * listed, so repeated scans or attach events never add duplicates.
     */
    private boolean cameraAddDeviceToList(final UsbDevice device) {
        if (!isRightKindOfDevice(device)) {
            Log.d(TAG, "Not a Correct Camera.");
            return false;
        }
        String deviceName = device.getDeviceName();
        Log.d(TAG, String.format("Device %s [%04x:%04x] found", deviceName, device.getVendorId(), device.getProductId()));
        boolean foundInArray = false;
        for (UVCDevice existingDevice : mUSBCameras) {
            if (existingDevice.deviceName.equals(deviceName)) {
                foundInArray = true;
                break;
            }
        }
        if (foundInArray) return false;
        // New entries start in the state chosen by the UVCDevice constructor; cameraSetupNewDevice
        // then takes them through permission and initialization.
        mUSBCameras.add(new UVCDevice(device));
        return true;
    }

    /**
     * Re-checks every device the UsbManager reports, adds new cameras, and then runs the setup
     * loop over the whole list.
     */
    private void cameraAddAllDevices() {
        HashMap<String, UsbDevice> usbDeviceList = mUsbManager.getDeviceList();
        for (String key : usbDeviceList.keySet()) {
            UsbDevice device = usbDeviceList.get(key);
            cameraAddDeviceToList(device);
        }
        cameraUpdateDevices();
    }

    /**
     * Opens the USB connection, builds a USBCamera from its file descriptor and raw descriptors,
     * and fills the UVCDevice fields; returns false on failure.
     */
    private boolean cameraInitializeDevice(UVCDevice device) {
        UsbDeviceConnection connection = mUsbManager.openDevice(device.device);
        // When openDevice returns null, error code 12 is recorded without a dialog; the non-zero
        // code then makes cameraSetupNewDevice skip this device.
        if (null == connection) {
            device.state = UVCDevice.State.stateVideoError;
            device.errorCode = 12;
            return false;
        }
        final USBCamera camera = new USBCamera(connection.getFileDescriptor(), connection.getRawDescriptors());
        device.errorCode = camera.initialize();
        if (device.errorCode != 0) {
            // The connection is closed on failure because the device keeps no reference to it yet.
            connection.close();
            cameraDisplayErrorDialogIfNeeded(device);
            return false;
        }

        camera.setErrorCallback((errorCode, isFatal) -> {
            // Fatal errors other than code 12 show a dialog, but only on the camera queue and only
            // if the device is still streaming and still in mUSBCameras, so late callbacks from
            // removed or stopped cameras are ignored.
            if (isFatal && (errorCode != 12)) {
                mCameraOperationQueue.execute(() -> {
                    if (device.state != UVCDevice.State.stateVideoStarted) return;
                    if (mUSBCameras.indexOf(device) >= 0) {
                        device.errorCode = errorCode;
                        cameraDisplayErrorDialogIfNeeded(device);
                    }
                });
            }
            Log.d(TAG, String.format("Error callback, errorCode=%d, isFatal=%s", errorCode, String.valueOf(isFatal)));
        });

        USBCamera.DeviceInfo deviceInfo = camera.getDeviceInfo();
        int[] streamingInterfaces = camera.getStreamingInterfaces();
        device.connection = connection;
        device.usbCamera = camera;
        // Assumes the camera reports at least one streaming interface and uses the first one.
        device.streamingInterface = streamingInterfaces[0];
        if (deviceInfo != null) {
            device.serialNumber = deviceInfo.getSerialNumber();
            device.productName = deviceInfo.getProduct();
            device.manufacturerName = deviceInfo.getManufacturer();
            // With no product name, the manufacturer name is shown in its place.
            if (null == device.productName) device.productName = device.manufacturerName;
        }

        device.state = UVCDevice.State.stateVideoInitialized;
        return true;
    }

    /**
     * Runs on the caller's thread, usually the camera queue, and gives the fragment the list twice
     * when devices were reset: once with them, once after removing them.
     */
    private void cameraNotifyCurrentFrame() {
        FragmentBase fragment = mCurrentUIFragment;
        if (fragment == null) {
            return;
        }
        fragment.onCameraListUpdated(mUSBCameras);

        boolean hasResetDevices = false;
        // Index-based loop that only advances when nothing is removed, so consecutive reset
        // entries are all dropped.
        for (int i = 0; i < mUSBCameras.size();) {
            if (mUSBCameras.get(i).state == UVCDevice.State.stateCameraReset) {
                mUSBCameras.remove(i);
                hasResetDevices = true;
            } else {
                ++i;
            }
        }
        if (hasResetDevices) {
            fragment.onCameraListUpdated(mUSBCameras);
            // Two seconds after a reset, the devices are scanned again so reset cameras can be
            // found and set up anew, provided the activity is still active.
            MainThreadTimer timer = new MainThreadTimer();
            timer.schedule(() -> {
                if (mIsActive) {
                    mCameraOperationQueue.execute(() -> cameraAddAllDevices());
                }
            }, 2000);
        }
    }

    /**
     * Takes at most one setup step and returns true if it did something, so cameraUpdateDevices
     * can call it again until nothing is left to do.
     */
    private boolean cameraSetupNewDevice() {
        if (!mIsActive) return false;

        // An open permission prompt or error dialog blocks all further setup until the user
        // answers.
        for (UVCDevice device : mUSBCameras) {
            if (device.state == UVCDevice.State.statePermissionAsked ||
                    device.state == UVCDevice.State.stateErrorDialogDisplayed) {
                return false;
            }
        }
        for (UVCDevice device : mUSBCameras) {
            // Devices that already failed are skipped so they are not retried in a loop.
            if (device.errorCode != 0) continue;
            if (device.state == UVCDevice.State.statePermissionNotAsked) {
                if (!mUsbManager.hasPermission(device.device)) {
                    device.state = UVCDevice.State.statePermissionAsked;
                    Log.d(TAG, String.format("Asking for permission for device %s", device.deviceName));
                    // The permission answer comes back through mUsbPermissionReceiver; returning
                    // here leaves other devices for that later call.
                    PendingIntent intent = PendingIntent.getBroadcast(MainActivity.this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    mUsbManager.requestPermission(device.device, intent);
                    return true;
                } else {
                    device.state = UVCDevice.State.statePermissionGranted;
                }
            }
            if (device.state == UVCDevice.State.statePermissionGranted) {
                if (cameraInitializeDevice(device)) {
                    cameraNotifyCurrentFrame();
                }
                // Returns true even if initialization failed, because the device has left the
                // granted state either way: it is now initialized, in video error, or showing an
                // error dialog.
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a dialog for a non-zero device error code and holds the device in
     * stateErrorDialogDisplayed until the user confirms.
     */
    public void cameraDisplayErrorDialogIfNeeded(final UVCDevice device) {
        if (device.errorCode == 0) return;
        // Looks for a string resource named after the code, e.g. code 5 looks up "uvcerror_5"; a
        // missing resource gives 0 and the generic message formatted with the code.
        int resId = getResources().getIdentifier( String.format(Locale.US, "uvcerror_%d", device.errorCode), "string", getPackageName());
        final String errorMessage = (resId != 0) ? getString(resId) : String.format(getString(R.string.uvcerror), device.errorCode);
        device.state = UVCDevice.State.stateErrorDialogDisplayed;
        runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.uvcerror_title)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.general_ok, (dialog, which) -> {
                    // On OK the device moves to video error and is shut down on the camera queue,
                    // then setup continues with the remaining devices, since the dialog no longer
                    // blocks it.
                    mCameraOperationQueue.execute(() -> {
                        device.state = UVCDevice.State.stateVideoError;
                        device.shutdown();
                        cameraNotifyCurrentFrame();
                        cameraUpdateDevices();
                    });
                })
                .show());
    }

    /**
     * Repeats single setup steps until one reports no work; each true step moves some device out
     * of the not-asked or granted state, so the loop ends.
     */
    private void cameraUpdateDevices() {
        do {
            if (!cameraSetupNewDevice()) break;
        } while (true);
    }

    //Resets a camera in error state and initializes it again.
    public boolean cameraResetError(UVCDevice device)
    {
        // Only devices in stateVideoError can be reset; any other state returns false unchanged.
        if(device.state != UVCDevice.State.stateVideoError)
            return false;

        device.state = UVCDevice.State.statePermissionNotAsked;
        device.errorCode = 0;

        // Re-initializes directly without asking for permission again; on success the state
        // becomes stateVideoInitialized.
        return cameraInitializeDevice(device);
    }

    public void postOnCameraOperationQueue(Runnable runnable) {
        mCameraOperationQueue.execute(runnable);
    }

    /**
     * The fragment switch runs even while inactive; adding and setting up the device happens only
     * when active, on the camera queue.
     */
    void onDeviceAttachedIntent(final Intent intent) {
        Log.d("USBCamera", "Received MSG Attach");
        handleNewCameraEvent();

        if (!mIsActive) return;
        final String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if ( usbDevice == null ) return;
            Log.d("USBCamera", "Attached");
            mCameraOperationQueue.execute(() -> {
                cameraAddDeviceToList(usbDevice);
                cameraUpdateDevices();
            });
        }
    }

    public void sendCameraUpdateToFragment() {
        // Queued so the fragment sees the list in order with pending camera changes.
        mCameraOperationQueue.execute(() -> cameraNotifyCurrentFrame());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the first live instance becomes the shared activity, so a second instance does not
        // replace it.
        if (mSharedMainActivity == null) mSharedMainActivity = this;
        USBCameraPreferences.readFromPreferences(this);
        // The title bar is removed and fullscreen is set before setContentView, when window
        // features can still be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        // Initialize battery warning view
        mWarningMessageView = findViewById(R.id.main_activity_warning_text);
        mWarningFadeAnimator = new FadeAnimator(mWarningMessageView, warningAnimationInterval);

        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // The detach receiver stays registered for the activity's whole life and is removed in
        // onDestroy, unlike the permission and battery receivers tied to onStart and onStop.
        registerReceiver(mUsbDetachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

        // The main menu becomes the root and IntubateFragment is pushed on top of it, so the
        // latter is shown first and Back returns to the menu.
        pushFragment(new MainMenuFragment());
        pushFragment(new IntubateFragment());
        mKioskMode = new KioskMode(this);
        mKioskMode.setKioskLevel(mKioskMode.readKioskLevelFromPreferences());

        // If a USB attach launched the activity, the camera screen is brought forward as for a
        // later attach.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(getIntent().getAction())) {
            handleNewCameraEvent();
        }

        AnnouncementService.subscribeToAnnouncements();
    }

    @Override
    protected void onDestroy() {
        RenderThread.stopRenderThread();
        unregisterReceiver(mUsbDetachReceiver);
        super.onDestroy();
        UpdateManager.unregister();
        // Cleared last so FragmentBase helpers can still reach the activity during teardown.
        mSharedMainActivity = null;
    }

    @Override
    protected void onStart() {
        boolean reassignSharedActivity = mSharedMainActivity == null;
        if (reassignSharedActivity) mSharedMainActivity = this;
        super.onResume();
        // Set before the camera task is queued so that task's setup steps are not refused by the
        // mIsActive check.
        mIsActive = true;
        if (mKioskMode != null) {
            mKioskMode.setActivityLock(this);
        }
        // Cameras stopped in onStop are initialized again, then new devices are picked up and the
        // fragment is refreshed.
        mCameraOperationQueue.execute(() -> {
            for (UVCDevice device : mUSBCameras) {
                if (device.state == UVCDevice.State.stateVideoStopped) {
                    cameraInitializeDevice(device);
                }
            }
            cameraAddAllDevices();
            cameraNotifyCurrentFrame();
        });
        super.onStart();

        // These receivers are paired with the unregister calls in onStop.
        registerReceiver(mUsbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (mCurrentUIFragment != null) mCurrentUIFragment.onFragmentBecameVisible();
    }

    @Override
    protected void onStop() {
        // Cleared first so receivers and tasks already queued stop starting new camera work.
        mIsActive = false;
        unregisterReceiver(mUsbPermissionReceiver);
        unregisterReceiver(mBatteryReceiver);
        if (mCurrentUIFragment != null) mCurrentUIFragment.onFragmentBecameInvisible();
        super.onStop();

        // Shutdown is queued behind any pending camera task; stopped devices are marked
        // stateVideoStopped so onStart knows to re-initialize them.
        mCameraOperationQueue.execute(() -> {
            for (UVCDevice device : mUSBCameras) {
                if (device.state == UVCDevice.State.stateVideoInitialized ||
                    device.state == UVCDevice.State.stateVideoStarted) {
                    device.state = UVCDevice.State.stateVideoStopped;
                    device.shutdown();
                }
            }
        });
    }

    /**
     * Reads the crash-reporting app identifier from the manifest meta-data; returns null if the
     * bundle or key is absent or the package lookup fails.
     */
    private String getHockeyAppID() {

        String appID = null;

        try {
            ApplicationInfo app =
                    getPackageManager()
                            .getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;

            if (bundle != null)
                appID = bundle.getString("net.hockeyapp.android.appIdentifier");

        } catch (PackageManager.NameNotFoundException e)
        {}

        return appID;
    }
    @Override
    protected void onResume() {
        if(mSharedMainActivity == null)
            mSharedMainActivity = this;

        super.onResume();

        CrashManager.register(this,getHockeyAppID(), new CrashManagerListener()
        {
            // The crash report description is the current logcat dump, then a separator line, then
            // USBCamera's extended log; an IO failure yields an empty string.
            public String getDescription() {
                String text ="";
                try {
                    Process process = Runtime.getRuntime().exec("logcat -d");
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));

                    StringBuilder log = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        log.append(line);
                        log.append(System.lineSeparator());
                    }
                    bufferedReader.close();
                    text =log.toString()+"\n------------\n"+USBCamera.getExtendedLog();
                } catch (IOException e) {
                }
                return text;
            }

        });

        // Paired with the unregister in onPause, and again in onDestroy.
        UpdateManager.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UpdateManager.unregister();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mCurrentUIFragment != null) {
            boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
            mCurrentUIFragment.onOrientationChanged(isPortrait);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        Log.d("USBCamera", "new intent action:" + action);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            onDeviceAttachedIntent(intent);
        }
    }

    /**
     * Adds the fragment on top, hiding the current one; the root, tagged "0", is kept off the back
     * stack so it cannot be popped.
     */
    private void pushFragment(FragmentBase fragment) {
        if (mCurrentUIFragment != null && mIsActive) mCurrentUIFragment.onFragmentBecameInvisible();
        int fragmentCount = mFragments.size();
        // The tag is the stack depth before the push, e.g. the third fragment gets tag "2".
        String tag = Integer.toString(fragmentCount);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.main_activity_fragment_container, fragment, tag);
        if (fragmentCount > 0) ft.addToBackStack(tag);
        mFragments.push(fragment);
        mCurrentUIFragment = fragment;
        // Commits even after state has been saved, so pushes from camera events while paused do
        // not throw.
        ft.commitAllowingStateLoss();
    }

    /**
     * Never removes the root fragment; popping the fragment manager's back stack keeps it in step
     * with mFragments.
     */
    private void popFragment() {
        int fragmentCount = mFragments.size();
        if (fragmentCount <= 1) {
            return;
        }
        if (mCurrentUIFragment != null && mIsActive) mCurrentUIFragment.onFragmentBecameInvisible();
        FragmentManager fm = getSupportFragmentManager();
        if (fragmentCount >= 2) {
            fm.popBackStack();
        }
        mFragments.pop();
        mCurrentUIFragment = mFragments.peek();
        // Called without the mIsActive check that guards the invisible notice above.
        mCurrentUIFragment.onFragmentBecameVisible();
    }

    @Override
    public void onBackPressed() {
        // The visible fragment gets the first chance to consume Back; only at the root does the
        // activity's default handling run.
        if (mCurrentUIFragment != null && mCurrentUIFragment.onBackPressed()) {
            return;
        }
        if (mFragments.size() <= 1) {
            super.onBackPressed();
            return;
        }
        popFragment();
    }

    /**
     * Switches from the main menu to the camera screen when a camera event arrives; on any other
     * screen it does nothing.
     */
    private void handleNewCameraEvent()
    {
        if (mCurrentUIFragment != null && mCurrentUIFragment.getClass().equals(MainMenuFragment.class)) {
            pushFragment(new IntubateFragment());
        }
    }

    /**
     * Returns the key needed by cancelWarningMessage: the message string for the fading banner, or
     * the Toast object for a short message.
     */
    public Object displayWarningMessage(String message, boolean longDuration)
    {
        if(longDuration) {
            mWarningMessageView.setText(message);
            mWarningFadeAnimator.show(warningDisplayInterval);
            return message;
        } else {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return toast;
        }
    }

    public void cancelWarningMessage(Object key)
    {
        if(key instanceof String) {
            String message = (String) key;

            // The banner is hidden only if it still shows this exact text, so cancelling an old
            // key does not hide a newer message.
            if(mWarningMessageView.getText().equals(message))
                mWarningFadeAnimator.hide();
        } else if(key instanceof Toast) {
            ((Toast)key).cancel();
        }
    }

    /**
     * Base class for the activity's fragments; its no-op hooks are called by MainActivity, and its
     * static helpers reach the shared activity.
     */
    public static class FragmentBase extends Fragment {

        /**
         * Request code matched in onRequestPermissionsResult to tell storage results from other
         * requests.
         */
        private static final int STORAGE_PERMISSION_GRANTED_RC = 0x1001;

        private Runnable mRunOnStoragePermissionGranted;

        private Runnable mRunOnStoragePermissionDenied;
        private boolean mIsWriteExternalStoragePermissionGranted;

        public static void runOnUiThread(Runnable runnable) {
            getSharedMainActivity().runOnUiThread(runnable);
        }

        protected static void postOnCameraOperationQueue(Runnable runnable) {
            getSharedMainActivity().postOnCameraOperationQueue(runnable);
        }

        /**
         * Ignored unless this fragment is the visible one, so a hidden fragment cannot change the
         * stack.
         */
        public void pushFragment(FragmentBase fragment) {
            MainActivity mainActivity = getSharedMainActivity();
            if (mainActivity.mCurrentUIFragment != this) return;
            mainActivity.pushFragment(fragment);
        }

        protected void popFragment() {
            MainActivity mainActivity = getSharedMainActivity();
            if (mainActivity.mCurrentUIFragment != this) return;
            mainActivity.popFragment();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Every fragment reports itself visible once its activity is created, in addition to
            // calls from push and pop.
            onFragmentBecameVisible();
        }

        public void onFragmentBecameVisible() {}
        public void onFragmentBecameInvisible() {}
        public void onBatteryStatusUpdate(boolean isCharging, float percentage) {}
        public void onOrientationChanged(boolean isPortrait) {}
        public void onCameraListUpdated(ArrayList<UVCDevice> usbCameras) {}
        public boolean onBackPressed() { return false; }
        public boolean suppressBatteryWarning() {return false;}

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // The matching callback runs once, then both are cleared so a later result does not
            // run them again.
            if( requestCode == STORAGE_PERMISSION_GRANTED_RC ) {
                // An empty result array, as from a cancelled request, counts as denied.
                mIsWriteExternalStoragePermissionGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                Runnable completionRunnable = mIsWriteExternalStoragePermissionGranted
                        ? mRunOnStoragePermissionGranted
                        : mRunOnStoragePermissionDenied;
                if(completionRunnable != null)
                    completionRunnable.run();

                mRunOnStoragePermissionDenied = null;
                mRunOnStoragePermissionGranted = null;
            }
        }

        protected boolean isWritePermissionGranted(){
            return mIsWriteExternalStoragePermissionGranted;
        }

        protected void askForWritePermission(final Runnable onPermissionGrantedRunnable, final Runnable onPermissionDeniedRunnable){
            mRunOnStoragePermissionGranted = onPermissionGrantedRunnable;
            mRunOnStoragePermissionDenied = onPermissionDeniedRunnable;
            // From Android O both read and write storage are requested; on older versions only
            // read is requested.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_GRANTED_RC);
            }else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_GRANTED_RC);
            }
        }

        @Override
        public void onStart() {
            super.onStart();

            // Refreshed on each start because the user can change the permission in system
            // settings while the fragment is stopped.
            mIsWriteExternalStoragePermissionGranted = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
