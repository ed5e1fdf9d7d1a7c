package io.qualetor.otgcamera;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.cloudsync.CloudSync;
import io.qualetor.otgcamera.util.RenderThread;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the app does and gives tests the host's side: USB devices, waiting for
 * the camera queue, the render thread and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    static {
        // Spinners tell their listener of a selection as Android does, with the selected view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** What any background thread threw; a test fails with it. */
    private final List<Throwable> mUncaught = new CopyOnWriteArrayList<>();

    @Before
    public void setUpApp() {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> mUncaught.add(throwable));
        resetKioskLevel();
        KioskMode.mIsChoiceUnlocked = false;
        CloudSync.logout();
        app = RuntimeEnvironment.getApplication();
        // Counts as installed from a store, so HockeyApp's UpdateManager makes no network check.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDownApp() {
        if (controller != null) {
            settle();
            controller.pause().stop().destroy();
            settle();
        }
        RenderThread.stopRenderThread();
        if (!mUncaught.isEmpty()) {
            throw new AssertionError("thrown on a background thread", mUncaught.get(0));
        }
    }

    /** Forgets the kiosk level KioskMode keeps for the process, as a new process would. */
    protected static void resetKioskLevel() {
        try {
            Field level = KioskMode.class.getDeclaredField("mCurrentLevel");
            level.setAccessible(true);
            level.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the running activity and starts the app again. */
    protected MainActivity restart() {
        settle();
        controller.pause().stop().destroy();
        settle();
        resetKioskLevel();
        return start();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Lets the camera queue, the render thread and the main looper run what they have. */
    protected void settle() {
        for (int i = 0; i < 4; ++i) {
            MainActivity current = MainActivity.getSharedMainActivityOrNull();
            if (current != null) {
                await(current::postOnCameraOperationQueue);
            }
            await(RenderThread::render);
            // A frame's time, so that layout passes run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        }
    }

    private interface Poster {
        void post(Runnable runnable);
    }

    private static void await(Poster poster) {
        CountDownLatch latch = new CountDownLatch(1);
        poster.post(latch::countDown);
        try {
            if (!latch.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("timed out");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets real time pass, for streaming cameras to send frames. */
    protected void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** The cameras MainActivity tracks. */
    @SuppressWarnings("unchecked")
    protected List<UVCDevice> cameras() {
        try {
            Field field = MainActivity.class.getDeclaredField("mUSBCameras");
            field.setAccessible(true);
            return (List<UVCDevice>) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    protected static UsbDevice usbDevice(String name, int vid, int pid, int deviceClass, int deviceSubclass, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 100);
        if (interfaceClass >= 0) {
            UsbInterface control = new UsbInterface(0, 0, "control", interfaceClass, 1, 0);
            UsbInterface streaming = new UsbInterface(1, 0, "streaming", interfaceClass, 2, 0);
            control.setEndpoints(new UsbEndpoint[0]);
            streaming.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_ISOC, 1024, 1)});
            configuration.setInterfaces(new UsbInterface[]{control, streaming});
        } else {
            configuration.setInterfaces(new UsbInterface[0]);
        }
        return new UsbDevice.Builder(name, vid, pid, deviceClass, deviceSubclass, 0, "Maker", "Camera", "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
    }

    protected static UsbDevice camera(String name, int vid, int pid) {
        return usbDevice(name, vid, pid, 0xEF, 2, UsbConstants.USB_CLASS_VIDEO);
    }

    protected void attach(UsbDevice device, boolean hasPermission) {
        shadowOf((UsbManager) app.getSystemService(android.content.Context.USB_SERVICE)).addOrUpdateUsbDevice(device, hasPermission);
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        controller.newIntent(intent);
        settle();
    }

    protected void detach(UsbDevice device) {
        shadowOf((UsbManager) app.getSystemService(android.content.Context.USB_SERVICE)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        settle();
    }

    /** Leaves the camera screen for the main menu and presses one of its buttons. */
    protected void openFromMenu(int buttonId) {
        activity.onBackPressed();
        settle();
        activity.findViewById(buttonId).performClick();
        settle();
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); ++i) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
