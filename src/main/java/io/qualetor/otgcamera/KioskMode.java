/*
 * Tracks and applies a kiosk level for this app through the device policy manager, as an ordered
 * scale from none to autostart. The current level lives in one static field shared by all
 * instances, and getKioskLevel seeds it from whether the app is device owner. setKioskLevel
 * applies the task-lock and keyguard settings first, then the persistent home activity, and stores
 * the new level only if both steps succeed. The level round-trips through GlobalSettings as an
 * ordinal, and setActivityLock starts or stops lock-task mode on an activity to match the stored
 * level.
 */
package io.qualetor.otgcamera;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

// NOTE: This class does not enable the kiosk mode, but provides tools for the activity to do so
@SuppressWarnings({"WeakerAccess"})
public class KioskMode {

    // Static flag written by MainMenuFragment: it turns true when the hidden gesture on the
    // settings button completes, and is reset to false each time the menu becomes visible.
    public static boolean mIsChoiceUnlocked;
    // Order matters because levels are compared by ordinal, so each level includes the effects of
    // those before it; for example autostart (3) is >= taskLock (2), so it also locks the task.
    public enum KioskLevel {none, deviceAdmin, taskLock, autostart};
    // Stays null until getKioskLevel first computes it, then is shared by every instance.
    private static KioskLevel mCurrentLevel;
    private Context mContext;
    private DevicePolicyManager mDpm;
    private ComponentName mDeviceAdminCompoment;

    public KioskMode(@NonNull Context context) {
        mContext = context;
        mDpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Admin component passed to every policy call below; it names AdminReceiver in this app's
        // package.
        mDeviceAdminCompoment = new ComponentName(mContext.getApplicationContext(),AdminReceiver.class);
    }

    public boolean isDeviceOwner() {
        return mDpm.isDeviceOwnerApp(mContext.getPackageName());
    }

    public void initializeDeviceOwner(@NonNull final Activity activity, final int requestId) {
    }

    // Returns true once every call has run, and false if the policy manager throws
    // SecurityException; calls made before the throw stay applied.
    private boolean setTaskLock(boolean enable) {
        try {
            // Enabling allows lock task for this package alone; disabling passes an empty array.
            mDpm.setLockTaskPackages(mDeviceAdminCompoment, enable ? new String[] {mContext.getPackageName()} : new String[0]);
            mDpm.setKeyguardDisabledFeatures(mDeviceAdminCompoment, DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE);
            // These calls need API 23 (M), so older devices only get the lock-task packages and
            // keyguard features.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mDpm.setKeyguardDisabled(mDeviceAdminCompoment, enable);
                mDpm.setMaximumTimeToLock(mDeviceAdminCompoment, Long.MAX_VALUE);
                // When enabled, the three plug flags are OR-ed so the screen stays on with AC, USB
                // or wireless power; 0 turns this off.
                mDpm.setGlobalSetting(mDeviceAdminCompoment, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, Integer.toString(enable ? BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB | BatteryManager.BATTERY_PLUGGED_WIRELESS : 0));
            }
            return true;
        } catch(SecurityException ex) {

        }
        return false;
    }

    // Makes MainActivity the persistent home activity when enabled, otherwise hands the home role
    // back to a launcher found among preferred activities; returns false on SecurityException.
    private boolean setAutoStart(boolean enable) {
        try {
            mDpm.clearPackagePersistentPreferredActivities(mDeviceAdminCompoment, mContext.getPackageName());
            List<IntentFilter> activityFilters = new ArrayList<>();
            List<ComponentName> activityComponents = new ArrayList<>();
            mContext.getPackageManager().getPreferredActivities(activityFilters, activityComponents, null);
            ComponentName previouslyPreferredLauncher = null;
            // Filters and components are parallel lists, so index i pairs them; the loop stops at
            // the first filter with MAIN plus the HOME and DEFAULT categories.
            for(int i = 0; i < activityFilters.size() && previouslyPreferredLauncher == null; ++i) {
                IntentFilter filter = activityFilters.get(i);
                if(filter.hasAction(Intent.ACTION_MAIN) && filter.hasCategory(Intent.CATEGORY_HOME) && filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                    previouslyPreferredLauncher = activityComponents.get(i);
                }
            }
            if(previouslyPreferredLauncher != null)
                mDpm.clearPackagePersistentPreferredActivities(mDeviceAdminCompoment, previouslyPreferredLauncher.getPackageName());
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter.addCategory(Intent.CATEGORY_HOME);
            if (enable) {
                mDpm.addPersistentPreferredActivity(mDeviceAdminCompoment, intentFilter, new ComponentName(mContext.getPackageName(), MainActivity.class.getName()));
            } else {
                // If no earlier launcher was found, disabling leaves no persistent home activity
                // set.
                if(previouslyPreferredLauncher != null)
                    mDpm.addPersistentPreferredActivity(mDeviceAdminCompoment, intentFilter, previouslyPreferredLauncher);
            }
            return true;
        } catch (SecurityException ex) {

        }
        return false;
    }

    // Computed under a class lock on first use: deviceAdmin if the app is device owner, else none.
    public KioskLevel getKioskLevel() {
        synchronized (KioskMode.class) {
            if(mCurrentLevel == null){
                mCurrentLevel = isDeviceOwner() ? KioskLevel.deviceAdmin : KioskLevel.none;
            }
            return KioskMode.mCurrentLevel;
        }
    }

    // While the current level is none, nothing is applied and the result only says whether none
    // was asked for; from any other level, asking for none returns false. Going to taskLock, for
    // example, calls setTaskLock(true) and then setAutoStart(false).
    public boolean setKioskLevel(KioskLevel level) {
        synchronized (KioskLevel.class) {
            if(getKioskLevel() == KioskLevel.none) {
                return level == KioskLevel.none;
            }
            if(level == KioskLevel.none)
                return false;
            if(!setTaskLock(level.ordinal() >= KioskLevel.taskLock.ordinal())) {
                return false;
            }
            if(!setAutoStart(level.ordinal() >= KioskLevel.autostart.ordinal()))
            {
                return false;
            }
            KioskMode.mCurrentLevel = level;
            return true;
        }
    }

    public KioskLevel readKioskLevelFromPreferences(){
        // A missing value defaults to deviceAdmin, and any stored ordinal outside deviceAdmin to
        // autostart, such as 0 (none) or 7, also becomes deviceAdmin, so none is never returned.
        int ordinal = GlobalSettings.getInt(mContext, GlobalSettings.Name.KioskLevel, KioskLevel.deviceAdmin.ordinal());
        if(ordinal < KioskLevel.deviceAdmin.ordinal() || ordinal > KioskLevel.autostart.ordinal())
            ordinal = KioskLevel.deviceAdmin.ordinal();
        return KioskLevel.values()[ordinal];
    }

    public void saveKioskLevelToPreferences() {
        GlobalSettings.putInt(mContext, GlobalSettings.Name.KioskLevel, getKioskLevel().ordinal());
    }

    private boolean isScreenPinned() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // check if I'm pinned
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any lock-task state other than none counts, including screen pinning.
            return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        } else {
            // for version 22 and lower
            try {
                return am.isInLockTaskMode();
            } catch (java.lang.NoSuchMethodError ex) {
                // Treats the method missing on an old platform as not pinned.
                return false;
            }
        }
    }

    // Starts lock task for taskLock or higher and stops it otherwise, acting only when that
    // differs from the current pin state; any exception from the call is ignored.
    public void setActivityLock(@NonNull Activity activity) {
        synchronized (KioskLevel.class) {
            boolean enable = getKioskLevel().ordinal() >= KioskLevel.taskLock.ordinal();
            if (enable != isScreenPinned()) {
                try {
                    if (enable) {
                        activity.startLockTask();
                    } else {
                        activity.stopLockTask();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
