/*
 * Drives the main menu and the screens it opens through Robolectric: which screen each button
 * opens, the button panel's orientation, the web pages' URL filter and navigation, the battery
 * readout and low-battery warning, the crash and update registrations, and the announcement
 * subscription. Every test except the URL-filter one calls start() first, and most then reach the
 * menu with toMenu(). Each click is followed by settle() before anything is asserted. The two
 * shadow classes take effect only in the test whose @Config names them. They keep what the
 * registration calls passed in static fields, which that test reads back.
 */
package io.qualetor.otgcamera.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.qualetor.otgcamera.AnnouncementService;
import io.qualetor.otgcamera.AppTest;
import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.announcements.AnnouncementChannel;
import io.qualetor.otgcamera.camera.USBCamera;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainMenuTest extends AppTest {

    /** The host's part of the crash reporting service: takes the registration, sends nothing. */
    @Implements(CrashManager.class)
    public static class ShadowCrashManager {
        /**
         * Static, so the values stay from one test to the next; the crash test reads them only
         * after its own start() has registered again.
         */
        static String identifier;
        static CrashManagerListener listener;

        @Implementation
        protected static void register(Context context, String appIdentifier, CrashManagerListener crashManagerListener) {
            identifier = appIdentifier;
            listener = crashManagerListener;
        }
    }

    /** The host's part of the update service: counts registrations, checks for nothing. */
    @Implements(UpdateManager.class)
    public static class ShadowUpdateManager {
        /**
         * Net count of register minus unregister calls; being static, it carries over between
         * tests, so the test that reads it sets it to 0 first.
         */
        static int registered;

        @Implementation
        protected static void register(android.app.Activity activity) {
            ++registered;
        }

        @Implementation
        protected static void unregister() {
            // Unregister is not matched against a register, so the count can go below zero, which
            // the crash test relies on when it expects -1.
            --registered;
        }
    }

    /**
     * BUTTONS and SCREENS are parallel arrays of seven: the button at index i must open the screen
     * class at the same index, so an entry added to one needs its partner at the same position in
     * the other.
     */
    private static final int[] BUTTONS = {R.id.main_menu_about, R.id.main_menu_settings, R.id.main_menu_inubate,
            R.id.main_menu_recordings, R.id.main_menu_tutorials, R.id.main_menu_order_and_service, R.id.main_menu_prif};
    private static final Class<?>[] SCREENS = {AboutFragment.class, SettingsFragment.class, IntubateFragment.class,
            RecordingListFragment.class, TutorialFragment.class, OrdersAndServiceFragment.class, PrifFragment.class};

    /**
     * One back press, whether from the screen start() leaves on top or from a screen opened from
     * the menu, must land on MainMenuFragment, or the assertion fails the test here rather than
     * later.
     */
    private void toMenu() {
        activity.onBackPressed();
        settle();
        assertTrue(top() instanceof MainMenuFragment);
    }

    @Test
    public void everyButtonOpensItsScreenAndBackReturns() {
        start();
        toMenu();
        for (int i = 0; i < BUTTONS.length; ++i) {
            View button = activity.findViewById(BUTTONS[i]);
            // The first round presses the button, the second the panel it sits in.
            for (View pressed : new View[]{button, (View) button.getParent()}) {
                pressed.performClick();
                settle();
                // Pressing the button and pressing its parent panel must both open the same screen
                // class.
                assertEquals(SCREENS[i], top().getClass());
                toMenu();
            }
        }
    }

    @Test
    public void turningTheDeviceRebuildsTheMenuInTheOtherStyle() {
        start();
        toMenu();
        // With the default qualifiers the menu panel is vertical; the view is looked up again
        // after the change instead of being kept from before it.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) activity.findViewById(R.id.main_menu_buttons)).getOrientation());
        // Adding the landscape qualifier and then sending a configuration change makes the
        // activity rebuild its views under the new resources.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        settle();
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) activity.findViewById(R.id.main_menu_buttons)).getOrientation());
    }

    @Test
    public void aboutShowsTheVersion() {
        start();
        openFromMenu(R.id.main_menu_about);
        // The expected text is a literal, so this assertion has to change whenever the version
        // shown on the about screen changes.
        assertEquals("Version 1.4.2", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
    }

    private void clickToolbarBack() {
        // The toolbar's back control is reached by its type, ImageButton, inside R.id.web_toolbar
        // rather than by an id.
        find(activity.findViewById(R.id.web_toolbar), ImageButton.class).performClick();
        settle();
    }

    @Test
    public void webPagesLoadTheirSiteOnlyAndNavigate() {
        start();
        toMenu();
        int[] buttons = {R.id.main_menu_tutorials, R.id.main_menu_order_and_service};
        int[] urls = {R.string.tutorials_url, R.string.orders_and_service_url};
        for (int i = 0; i < buttons.length; ++i) {
            activity.findViewById(buttons[i]).performClick();
            settle();
            WebView web = activity.findViewById(R.id.web_browser);
            // Each web screen first loads the URL held in its own string resource.
            assertEquals(activity.getString(urls[i]), shadowOf(web).getLastLoadedUrl());
            // Returning true means the WebView client takes over the load, so the page stays where
            // it is; a host outside the site is held back, while a page on the site (false) loads
            // in the view.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.other.org/"));
            assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/guide"));
            toMenu();
        }

        activity.findViewById(R.id.main_menu_tutorials).performClick();
        settle();
        WebView web = activity.findViewById(R.id.web_browser);
        // Two pages were visited and the second left by going back, so there is one to go
        // forward to.
        shadowOf(web).pushEntryToHistory("https://www.example.com/tutorials");
        shadowOf(web).pushEntryToHistory("https://www.example.com/guide");
        // This goBack call is counted too, which is why the toolbar back press below brings the
        // count to 2 rather than 1.
        web.goBack();
        activity.findViewById(R.id.web_button_forward).performClick();
        activity.findViewById(R.id.web_button_refresh).performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // While the page has history, the toolbar back goes back inside the page and the tutorial
        // screen stays on top; once it has none, the same press leaves for the menu.
        shadowOf(web).setCanGoBack(true);
        clickToolbarBack();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertTrue(top() instanceof TutorialFragment);
        shadowOf(web).setCanGoBack(false);
        clickToolbarBack();
        assertTrue(top() instanceof MainMenuFragment);

        activity.findViewById(R.id.main_menu_tutorials).performClick();
        settle();
        // The home button returns straight to the menu, whatever the page history.
        activity.findViewById(R.id.web_button_home).performClick();
        settle();
        assertTrue(top() instanceof MainMenuFragment);
    }

    @Test
    public void urlFilterMustMatchTheWholeUrlAndNoFilterLetsAllThrough() {
        TutorialFragment filtered = new TutorialFragment();
        // The third argument is a regular expression; preprocessUrl returns true for a URL it
        // holds back and false for one it lets load.
        filtered.setParameters("t", "https://www.example.com/", "https://www\\.example\\.com/.*");
        assertFalse(filtered.preprocessUrl("https://www.example.com/a"));
        assertTrue(filtered.preprocessUrl("https://www.example.com.other.org/a"));
        // The pattern occurs inside this text, yet the URL is still held back, so the whole string
        // has to match, not just a part of it.
        assertTrue(filtered.preprocessUrl("see https://www.example.com/a"));
        TutorialFragment open = new TutorialFragment();
        // With a null filter preprocessUrl lets every URL through, even one from another host.
        open.setParameters("t", "https://www.example.com/", null);
        assertFalse(open.preprocessUrl("https://anything.org/"));
    }

    private void battery(int level, int status) {
        // The scale is 100, so the level reads directly as a percentage: level 50 gives the "50%"
        // checked below.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        settle();
    }

    private boolean warningShown() {
        TextView warning = activity.findViewById(R.id.main_activity_warning_text);
        // The warning counts as shown only when the view is visible and carries the battery
        // warning text; another message in the same view does not count.
        return shown(warning) && warning.getText().toString().equals(activity.getString(R.string.battery_warning_test));
    }

    private void letWarningFade() {
        // Advancing the main looper's clock by four seconds is enough for a shown warning to be
        // hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void batteryStatusShowsOnMenuAndLowBatteryWarnsAtMostEveryTenSeconds() throws Exception {
        start();
        battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The camera screen is on top, without a camera: it does not keep the warning back.
        assertTrue(warningShown());
        letWarningFade();
        toMenu();
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("50%", ((TextView) activity.findViewById(R.id.main_menu_battery_percentage_text)).getText().toString());
        assertFalse(warningShown());

        // While charging, a low level raises no warning.
        battery(20, BatteryManager.BATTERY_STATUS_CHARGING);
        assertFalse(warningShown());
        // Discharging at 20% again raises no warning, because the one shown at the start of the
        // test is still within the minimum interval.
        battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(warningShown());

        Field last = MainActivity.class.getDeclaredField("mBatteryWarningLastTime");
        last.setAccessible(true);
        // Moving the stored time back by the minimum interval plus 1 ms, in the same milliseconds
        // that nanoTime / 1000000 gives, makes the next low report fall outside the interval, so
        // it warns again.
        last.setLong(activity, System.nanoTime() / 1000000 - MainActivity.BATTERY_WARNING_MIN_TIME_DELTA - 1);
        battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(warningShown());
        battery(20, BatteryManager.BATTERY_STATUS_CHARGING);
        // A charging report followed by the fade delay leaves no warning on screen.
        letWarningFade();
        assertFalse(warningShown());
    }

    @Test
    public void cameraOnScreenKeepsTheBatteryWarningBack() {
        start();
        // With a camera attached, a low, discharging battery shows no warning.
        attach(camera("/dev/bus/usb/001/002", 0x1234, 0x5678), true);
        battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(warningShown());
    }

    /**
     * Shadows apply only to classes Robolectric instruments, so the crash and update library's
     * package has to be listed in instrumentedPackages for these two shadows to take effect.
     */
    @Test
    @Config(instrumentedPackages = "net.hockeyapp.android", shadows = {ShadowCrashManager.class, ShadowUpdateManager.class})
    public void crashReportsAndUpdatesRegisterWithTheManifestIdentifier() {
        // Reset because the static count keeps its value from earlier tests.
        ShadowUpdateManager.registered = 0;
        start();
        assertEquals("0123456789abcdef0123456789abcdef", ShadowCrashManager.identifier);
        String description = ShadowCrashManager.listener.getDescription();
        // Without a logcat command on the host, the description is empty, as the code says.
        assertTrue(description.isEmpty() || description.endsWith("\n------------\n" + USBCamera.getExtendedLog()));
        // Start registers for updates once. Pausing unregisters, giving 0, and stop plus destroy
        // unregister again, giving -1.
        assertEquals(1, ShadowUpdateManager.registered);
        controller.pause();
        assertEquals(0, ShadowUpdateManager.registered);
        controller.stop().destroy();
        controller = null;
        assertEquals(-1, ShadowUpdateManager.registered);
    }

    @Test
    public void startingSubscribesToAnnouncements() throws Exception {
        // The topic set is static and outlives each test, so it is emptied by reflection first;
        // otherwise a subscription left by an earlier test would satisfy the assertion without
        // this start().
        Field topics = AnnouncementChannel.class.getDeclaredField("sTopics");
        topics.setAccessible(true);
        ((Set<?>) topics.get(null)).clear();
        start();
        assertTrue(AnnouncementChannel.isSubscribed(AnnouncementService.ANNOUNCEMENTS_TOPIC));
    }
}
