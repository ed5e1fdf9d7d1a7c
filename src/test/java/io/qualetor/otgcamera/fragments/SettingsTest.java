/*
 * Drives the settings screens through the running activity and checks what a change there does to
 * the attached camera, the saved settings, the cloud provider and kiosk mode. Rows are found by
 * searching a ListView's adapter for a view id, so the tests do not depend on row order. The
 * camera page is the exception: its pane, format and header rows come first. Most UI steps are
 * followed by settle before anything is asserted. Several tests restart or rebuild the activity to
 * show that a value survives. Expected numbers rest on the formats and controls USBCamera reports,
 * such as MJPEG at 1280, 640 and 320 wide, and Brightness from -64 to 64.
 */
package io.qualetor.otgcamera.fragments;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import io.qualetor.otgcamera.AdminReceiver;
import io.qualetor.otgcamera.AppTest;
import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.KioskMode;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.cloudsync.CloudSync;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    /**
     * Vendor 0x1234 and product 0x5678 are what the main list's subtitle shows as "1234:5678".
     */
    private final android.hardware.usb.UsbDevice mCamera = camera("/dev/bus/usb/001/002", 0x1234, 0x5678);

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    /** The position of the first row of the list that holds a view of that id, or -1. */
    private int position(int listId, int viewId) {
        // Each position gets a fresh view from getView with no view to reuse, so rows that are
        // scrolled off screen are checked too. Tests use the -1 result to prove that a row is gone
        // or hidden.
        ListView list = list(listId);
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            if (list.getAdapter().getView(i, null, list).findViewById(viewId) != null) {
                return i;
            }
        }
        return -1;
    }

    /** The row the list shows at that position, laid out and bound. */
    private View row(int listId, int position) {
        // setSelection scrolls the position into view, and settle lets the list lay out its
        // children. The child index is then the position minus the first visible one; for example,
        // position 5 with first visible 3 gives child 2. Unlike the detached copies made in
        // position, this is the view the list really shows.
        ListView list = list(listId);
        list.setSelection(position);
        settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void clickRow(int listId, int position) {
        ListView list = list(listId);
        // The row's position is also passed as its id.
        list.performItemClick(row(listId, position), position, position);
        settle();
    }

    private void select(Spinner spinner, int position) {
        // Followed by settle so that the spinner's selection listener has run before the test
        // reads any result.
        spinner.setSelection(position);
        settle();
    }

    private List<String> entries(Spinner spinner) {
        // The items' toString text in adapter order, compared with exact labels such as "1280 ×
        // 720".
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); ++i) {
            entries.add(spinner.getAdapter().getItem(i).toString());
        }
        return entries;
    }

    /**
     * The order matters. The activity starts, the camera is attached, the settings button on the
     * recording bar opens SettingsFragment, and then the camera's row in the main list is clicked.
     * The first camera from cameras() is returned so the test can read its state.
     */
    private UVCDevice openCameraPage() {
        start();
        attach(mCamera, true);
        activity.findViewById(R.id.camera_rec_bar_settings).performClick();
        settle();
        assertTrue(top() instanceof SettingsFragment);
        clickRow(R.id.settings_main_list, position(R.id.settings_main_list, R.id.settings_main_list_item_camera_name));
        assertNotNull(activity.findViewById(R.id.settings_camera_list));
        return cameras().get(0);
    }

    private USBCamera.VideoControl control(UVCDevice camera, String name) {
        // Matches on getTextDescription. The AssertionError carries the missing name, so a renamed
        // control fails the test with that name.
        for (USBCamera.VideoControl control : camera.usbCamera.getVideoControls()) {
            if (control.getTextDescription(activity).equals(name)) {
                return control;
            }
        }
        throw new AssertionError(name);
    }

    /** Rows of the camera page: pane, frame format, the controls' header, then one per control. */
    private static final int FORMAT_ROW = 1;
    /**
     * Row 0 is the pane, row 1 the frame format and row 2 the controls' header, so controls start
     * at 3. That is why the camera list holds the number of controls plus 3; with eight controls
     * that is 11 rows.
     */
    private static final int FIRST_CONTROL_ROW = 3;

    private View controlRow(String name) {
        // Builds each row afresh with getView, so the returned view is not the one on screen. The
        // tests rely on the listeners bound to that fresh row still acting on the camera.
        ListView list = list(R.id.settings_camera_list);
        for (int i = FIRST_CONTROL_ROW; i < list.getAdapter().getCount(); ++i) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.settings_camera_value_editor_title);
            if (title != null && title.getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void connectedCamerasAreListedUntilTheyGo() {
        start();
        attach(mCamera, true);
        openFromMenu(R.id.main_menu_settings);
        int position = position(R.id.settings_main_list, R.id.settings_main_list_item_camera_name);
        View row = row(R.id.settings_main_list, position);
        // The title is the product from getDeviceInfo. The subtitle joins the vendor and product
        // ids in hex, and shows "N/A" because the serial number is null.
        assertEquals("UVC Camera", ((TextView) row.findViewById(R.id.settings_main_list_item_camera_name)).getText().toString());
        assertEquals("1234:5678, serial N/A", ((TextView) row.findViewById(R.id.settings_main_list_item_camera_subtitle)).getText().toString());
        detach(mCamera);
        // After detach the camera's row is no longer in the adapter at all.
        assertEquals(-1, position(R.id.settings_main_list, R.id.settings_main_list_item_camera_name));
    }

    @Test
    public void cameraPageChangesAreAppliedKeptAndReset() {
        UVCDevice camera = openCameraPage();
        // The title is formatted from the product name and "N/A" for the missing serial.
        assertEquals(activity.getString(R.string.settings_camera_title, "UVC Camera", "N/A"),
                ((Toolbar) activity.findViewById(R.id.settings_toolbar)).getTitle().toString());
        assertNotNull(activity.findViewById(R.id.settings_camera_preview_pane));
        assertNotNull(row(R.id.settings_camera_list, 0).findViewById(R.id.settings_camera_pane_spinner));
        assertEquals(camera.usbCamera.getVideoControls().length + 3, list(R.id.settings_camera_list).getAdapter().getCount());

        // Position 1 of the resolution spinner is "640 × 480". Choosing it restarts video at that
        // size.
        select(formatSpinner(R.id.settings_camera_resolution_spinner), 1);
        assertEquals(UVCDevice.State.stateVideoStarted, camera.state);
        assertEquals(640, camera.usbCamera.getCurrentFormat().getWidth());

        SeekBar brightness = controlRow("Brightness").findViewById(R.id.settings_camera_value_editor_seekbar);
        // Calls the listener directly with fromUser true, as a drag would. Progress 80 must come
        // out as 16, which is Brightness's minimum -64 plus 80.
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 80, true);
        // Hue starts in auto mode, where getCurrent gives Long.MAX_VALUE. Clicking the auto box
        // turns that off, so its value reads as its default 0.
        controlRow("Hue").findViewById(R.id.settings_camera_value_editor_auto).performClick();
        settle();
        assertEquals(16, control(camera, "Brightness").getCurrent());
        assertEquals(0, control(camera, "Hue").getCurrent());

        // Back leaves the camera page; the list is gone and the toolbar shows the main settings
        // title.
        activity.onBackPressed();
        settle();
        assertNull(activity.findViewById(R.id.settings_camera_list));
        assertEquals(activity.getString(R.string.settings_toolbar_title),
                ((Toolbar) activity.findViewById(R.id.settings_toolbar)).getTitle().toString());

        // After the restart the camera object is a new one, so the checked values must have been
        // saved and read back.
        restart();
        camera = cameras().get(0);
        assertEquals(640, camera.usbCamera.getCurrentFormat().getWidth());
        assertEquals(16, control(camera, "Brightness").getCurrent());
        assertEquals(0, control(camera, "Hue").getCurrent());

        // The activity is torn down fully so that openCameraPage can start it again from nothing.
        controller.pause().stop().destroy();
        settle();
        camera = openCameraPage();
        // Defaults bring back the first format, 1280 wide, Brightness 0, and Hue in auto mode,
        // which reads as Long.MAX_VALUE with its box checked.
        activity.findViewById(R.id.settings_camera_defaults).performClick();
        settle();
        assertEquals(1280, camera.usbCamera.getCurrentFormat().getWidth());
        assertEquals(0, control(camera, "Brightness").getCurrent());
        assertEquals(Long.MAX_VALUE, control(camera, "Hue").getCurrent());
        assertTrue(((CheckBox) controlRow("Hue").findViewById(R.id.settings_camera_value_editor_auto)).isChecked());
    }

    @Test
    public void frameFormatRowGroupsSizesAndFallsBackToWhatTheCameraOffers() {
        UVCDevice camera = openCameraPage();
        // MJPEG is listed with its 6 size and rate pairs, yet the spinners show each size and each
        // rate once.
        assertEquals(Arrays.asList("MJPEG", "YUY2"), entries(formatSpinner(R.id.settings_camera_data_format_spinner)));
        assertEquals(Arrays.asList("1280 × 720", "640 × 480", "320 × 240"), entries(formatSpinner(R.id.settings_camera_resolution_spinner)));
        assertEquals(Arrays.asList("30 fps", "15 fps"), entries(formatSpinner(R.id.settings_camera_fps_spinner)));

        // Position 1 of the rate spinner is 15 fps.
        select(formatSpinner(R.id.settings_camera_fps_spinner), 1);
        assertEquals(15, camera.usbCamera.getCurrentFormat().getFps());
        // Another data format takes its first size and rate.
        select(formatSpinner(R.id.settings_camera_data_format_spinner), 1);
        // YUY2 offers only 640 × 480 and 320 × 240 at 15 and 5 fps, so the lists are rebuilt. The
        // 1280 size chosen before is no longer offered.
        assertEquals(Arrays.asList("640 × 480", "320 × 240"), entries(formatSpinner(R.id.settings_camera_resolution_spinner)));
        assertEquals(Arrays.asList("15 fps", "5 fps"), entries(formatSpinner(R.id.settings_camera_fps_spinner)));
        assertEquals(0, formatSpinner(R.id.settings_camera_resolution_spinner).getSelectedItemPosition());
        assertEquals(640, camera.usbCamera.getCurrentFormat().getWidth());
        assertEquals(15, camera.usbCamera.getCurrentFormat().getFps());
    }

    /** A spinner of the frame format row as the list shows it now. */
    private Spinner formatSpinner(int id) {
        // The spinner is looked up through row() on each call, rather than held, so the view comes
        // from the list as it is laid out after the last change.
        return row(R.id.settings_camera_list, FORMAT_ROW).findViewById(id);
    }

    @Test
    public void hospitalFieldsAreSaved() {
        start();
        openFromMenu(R.id.main_menu_settings);
        View row = row(R.id.settings_main_list, position(R.id.settings_main_list, R.id.settings_hospital_name));
        ((EditText) row.findViewById(R.id.settings_hospital_name)).setText("St. Mary");
        ((EditText) row.findViewById(R.id.settings_hospital_unit_name)).setText("ICU");
        // Read back straight after setText, with no settle, so the value is saved as the text
        // changes. The default "" makes an unsaved field fail.
        assertEquals("St. Mary", GlobalSettings.getString(app, GlobalSettings.Name.Hospital, ""));
        assertEquals("ICU", GlobalSettings.getString(app, GlobalSettings.Name.HospitalUnit, ""));
    }

    @Test
    public void cloudProviderSignsInLogsOutAndFallsBackWhenSignInFails() {
        start();
        openFromMenu(R.id.main_menu_settings);
        View row = row(R.id.settings_main_list, position(R.id.settings_main_list, R.id.settings_sp_spinner));
        Spinner providers = row.findViewById(R.id.settings_sp_spinner);
        View logOut = row.findViewById(R.id.settings_logout_button);
        // Positions are 0 None, 1 Google Drive and 2 OneDrive.
        assertEquals(Arrays.asList("None", "Google Drive", "OneDrive"), entries(providers));
        select(providers, 1);
        assertEquals(CloudSync.Provider.GoogleDrive, CloudSync.ui_get_current_provider());
        // The log-out button shows only while a provider is signed in. After logging out, the
        // spinner goes back to None at 0.
        assertTrue(shown(logOut));
        logOut.performClick();
        settle();
        assertEquals(CloudSync.Provider.None, CloudSync.ui_get_current_provider());
        assertFalse(shown(logOut));
        assertEquals(0, providers.getSelectedItemPosition());

        // With no active network, signing in fails, so choosing OneDrive leaves the provider None
        // and puts the spinner back to 0.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        select(providers, 2);
        assertEquals(CloudSync.Provider.None, CloudSync.ui_get_current_provider());
        assertEquals(0, providers.getSelectedItemPosition());
    }

    /** Releases a touch on the settings button of the main menu at x, y relative to it. */
    private void release(View button, float x, float y) {
        // The touch goes down at (1, 1) inside the button and is lifted at x, y. Negative values
        // or values past the width or height lift it outside.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Above, right, below, then left of the button. */
    private void unlockSequence(View button) {
        // Each release is 20 px past one edge and 5 px inside the button on the other axis.
        release(button, 5, -20);
        release(button, button.getWidth() + 20, 5);
        release(button, 5, button.getHeight() + 20);
        release(button, -20, 5);
    }

    private void openUnlockedSettings() {
        // Back leaves the settings page first, because the unlock gesture is made on the main
        // menu's settings button.
        activity.onBackPressed();
        settle();
        View button = activity.findViewById(R.id.main_menu_settings);
        unlockSequence(button);
        assertTrue(KioskMode.mIsChoiceUnlocked);
        button.performClick();
        settle();
    }

    @Test
    public void unlockSequenceRevealsKioskAndSystemRowsAndAWrongStepRestartsIt() {
        start();
        openFromMenu(R.id.main_menu_settings);
        // Before unlocking, the kiosk row is not in the list.
        assertEquals(-1, position(R.id.settings_main_list, R.id.settings_kiosk_mode_spinner));
        activity.onBackPressed();
        settle();
        View button = activity.findViewById(R.id.main_menu_settings);
        release(button, 5, -20);
        release(button, button.getWidth() + 20, 5);
        // The third release goes left instead of below, so the five releases do not unlock. The
        // full sequence right after still does.
        release(button, -20, 5);
        release(button, 5, button.getHeight() + 20);
        release(button, -20, 5);
        assertFalse(KioskMode.mIsChoiceUnlocked);
        unlockSequence(button);
        assertTrue(KioskMode.mIsChoiceUnlocked);
        button.performClick();
        settle();

        View kiosk = row(R.id.settings_main_list, position(R.id.settings_main_list, R.id.settings_kiosk_mode_spinner));
        // No device owner is set in this test, so the kiosk row shows the "none" text instead of
        // the level spinner.
        assertTrue(shown(kiosk.findViewById(R.id.settings_kiosk_mode_none_text)));
        assertFalse(shown(kiosk.findViewById(R.id.settings_kiosk_mode_spinner)));

        // The first row that holds the system text view is Wi-Fi. Clicking it starts the system
        // Wi-Fi settings activity, read back from the shadow's queue of started activities.
        int wifi = position(R.id.settings_main_list, R.id.settings_system_text_view);
        assertEquals("Wi-Fi", ((TextView) row(R.id.settings_main_list, wifi).findViewById(R.id.settings_system_text_view)).getText().toString());
        clickRow(R.id.settings_main_list, wifi);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity"), started.getComponent());
    }

    @Test
    public void kioskLevelIsAppliedSavedAndAppliedAgainAtStart() {
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // The app's AdminReceiver must be device owner before start for the kiosk spinner to offer
        // levels.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(admin);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        start();
        openUnlockedSettings();
        Spinner levels = row(R.id.settings_main_list, position(R.id.settings_main_list, R.id.settings_kiosk_mode_spinner))
                .findViewById(R.id.settings_kiosk_mode_spinner);
        assertEquals(0, levels.getSelectedItemPosition());
        // Position 2 is autostart. It is saved by ordinal, the app's package is allowed to lock
        // task, and MainActivity becomes the persistent preferred activity.
        select(levels, 2);
        assertEquals(KioskMode.KioskLevel.autostart.ordinal(), GlobalSettings.getInt(app, GlobalSettings.Name.KioskLevel, -1));
        assertEquals(Arrays.asList(app.getPackageName()), Arrays.asList(dpm.getLockTaskPackages(admin)));
        List<android.content.IntentFilter> filters = new ArrayList<>();
        List<ComponentName> activities = new ArrayList<>();
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, activities, app.getPackageName());
        assertEquals(Arrays.asList(new ComponentName(app, io.qualetor.otgcamera.MainActivity.class)), activities);

        // The lock task packages are cleared so that finding them set again after restart proves
        // the saved level is applied at start.
        dpm.setLockTaskPackages(admin, new String[0]);
        restart();
        assertEquals(KioskMode.KioskLevel.autostart, new KioskMode(activity).getKioskLevel());
        assertEquals(Arrays.asList(app.getPackageName()), Arrays.asList(dpm.getLockTaskPackages(admin)));
    }

    @Test
    public void kioskLevelsOrderAndRefusedChanges() {
        start();
        KioskMode kioskMode = new KioskMode(activity);
        assertEquals(KioskMode.KioskLevel.none, kioskMode.getKioskLevel());
        assertTrue(kioskMode.setKioskLevel(KioskMode.KioskLevel.none));
        // Without a device owner, only none is accepted, and taskLock is refused.
        assertFalse(kioskMode.setKioskLevel(KioskMode.KioskLevel.taskLock));
        GlobalSettings.putInt(app, GlobalSettings.Name.KioskLevel, KioskMode.KioskLevel.none.ordinal());
        // A stored none reads back from the preferences as deviceAdmin.
        assertEquals(KioskMode.KioskLevel.deviceAdmin, kioskMode.readKioskLevelFromPreferences());

        resetKioskLevel();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        // Once the app is device owner, the level is deviceAdmin. Going down to none is refused,
        // while taskLock is accepted.
        assertEquals(KioskMode.KioskLevel.deviceAdmin, kioskMode.getKioskLevel());
        assertFalse(kioskMode.setKioskLevel(KioskMode.KioskLevel.none));
        assertTrue(kioskMode.setKioskLevel(KioskMode.KioskLevel.taskLock));
        assertEquals(KioskMode.KioskLevel.taskLock, kioskMode.getKioskLevel());
    }
}
