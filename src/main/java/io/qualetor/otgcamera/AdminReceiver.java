package io.qualetor.otgcamera;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component that KioskMode passes to DevicePolicyManager.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
