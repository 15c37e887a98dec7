/*
 * Rebuilds the stored block list from the installed packages. Every package that
 * AppWhitelist.isAllowed rejects, given the admin-approved names, is saved under blocked_apps in
 * the AppBlocker preferences together with blocking_active = true. NfcReaderModule reads the same
 * preferences file to choose between LOCK and UNLOCK. Each call replaces the stored list rather
 * than merging with it.
 */
package com.calrodor.FocalApp.AppBlocking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlockListManager {

    private SharedPreferences prefs;
    private PackageManager packageManager;

    public BlockListManager(Context context) {
        prefs = context.getSharedPreferences("AppBlocker", Context.MODE_PRIVATE);
        packageManager = context.getPackageManager();
    }
    public void blockAllExceptEssential() {
    Log.d("AppBlocker", "BlockListManager.blockAllExceptEssential() called");

    List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
    Log.d("AppBlocker", "Total installed apps: " + installedApps.size());

    // Load admin-approved exempt apps from prefs so they survive block-all operations
    java.util.Set<String> adminAllowed = prefs.getStringSet("admin_allowed_apps", new java.util.HashSet<>());

    // The set is built fresh on each run, so a package uninstalled or newly allowed since the last
    // call drops out of the stored list.
    Set<String> newBlockList = new HashSet<>();

    for (ApplicationInfo appInfo : installedApps) {
        String packageName = appInfo.packageName;

        // Skip packages that the whitelist OR admin has allowed — never add to block list
        if (AppWhitelist.isAllowed(packageName, adminAllowed)) {
            Log.d("AppBlocker", "Whitelisted (skip): " + packageName);
            continue;
        }

        newBlockList.add(packageName);
    }

    Log.d("AppBlocker", "Apps to block: " + newBlockList.size());
    for (String pkg : newBlockList) {
        Log.d("AppBlocker", "  Blocking: " + pkg);
    }

    // Both values go through one editor, so the in-memory preferences change together. apply()
    // then writes to disk asynchronously.
    prefs.edit()
            .putStringSet("blocked_apps", newBlockList)
            .putBoolean("blocking_active", true)
            .apply();
    Log.d("AppBlocker", "Block list saved, blocking_active=true");
}

    private boolean isSystemApp(ApplicationInfo appInfo) {
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
