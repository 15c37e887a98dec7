package com.calrodor.FocalApp.AppBlocking;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device-admin component that AppBlockerModule checks, requests and removes. Being an active
 * admin stops Focal from being uninstalled while a focus block is in place.
 */
public class FocalDeviceAdminReceiver extends DeviceAdminReceiver {
}
