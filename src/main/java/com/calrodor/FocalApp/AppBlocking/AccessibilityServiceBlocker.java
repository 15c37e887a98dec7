package com.calrodor.FocalApp.AppBlocking;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * AccessibilityService for real-time app blocking.
 * Monitors app launches and window changes to prevent access to non-essential apps
 */
public class AccessibilityServiceBlocker extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences prefs;
    private String lastBlockedPackage = "";
    private long lastBlockTime = 0;
    /**
     * Both handled event types can fire for a single app switch. A repeat of the same package
     * within 800 ms is not redirected again. For example, after a block at t=1000, an event at
     * 1700 is skipped, but one at 1800 redirects, because 800 is not < 800.
     */
    private static final long BLOCK_COOLDOWN_MS = 800; // 800ms cooldown to avoid duplicate blocks

    /**
     * Called when service is first connected
     * Register listener for preference changes and report the shield as up if a block is active
     */
    @Override
    public void onServiceConnected() {
        Log.d("AppBlocker", "AccessibilityServiceBlocker.onServiceConnected");
        // Until this runs, prefs is null and isBlockingActive() reports false, so no events are
        // blocked before connection.
        prefs = getSharedPreferences("AppBlocker", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // A start of the service while a block is active counts as the shield being up again.
        if (isBlockingActive()) {
            ShieldWatchdog.reportUp(this);
        }
    }

    /**
     * Called when service is unbound.
     * If a block is active at this point, report it as a shield-down event.
     */
    @Override
    public boolean onUnbind(android.content.Intent intent) {
        reportIfShieldLost();
        return super.onUnbind(intent);
    }

    private void reportIfShieldLost() {
        try {
            // This reads prefs afresh instead of using the field, which stays null if the service
            // was never connected.
            SharedPreferences p = getSharedPreferences("AppBlocker", MODE_PRIVATE);
            if (p.getBoolean("blocking_active", false)) {
                Log.w("AppBlocker", "Accessibility service lost during block — reporting shield down");
                ShieldWatchdog.reportDown(this);
            }
        } catch (Exception e) {
            Log.e("AppBlocker", "reportIfShieldLost failed", e);
        }
    }

    /**
     * Called when preferences change; no action is taken
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * No-op
     */
    public void loadBlockedApps() {
    }

    /**
     * Check if blocking is currently active
     * @return true if blocking_active flag is set in SharedPreferences
     */
    private boolean isBlockingActive() {
        // A null prefs counts as not blocking.
        return prefs != null && prefs.getBoolean("blocking_active", false);
    }

    /**
     * Called when an accessibility event is fired
     * Handles TYPE_WINDOW_STATE_CHANGED and TYPE_WINDOWS_CHANGED events
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();

        // Only care about window-state changes (app switches) and changes to the window list
        if (eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            eventType != AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            return;
        }

        // Check if blocking is even active
        if (!isBlockingActive()) {
            return;
        }

        // Extract package name; when the event's package is the generic "android"
        // or system UI layer we fall back to walking the windows list to find the
        // real foreground app.
        String packageName = detectPackage(event, eventType);
        // Without a usable package name, the event is ignored rather than blocked.
        if (packageName == null || packageName.isEmpty()) {
            return;
        }

        // System apps that are always blocked
        boolean isSpecialBlocked = AppWhitelist.BLOCKED_SYSTEM_APPS.contains(packageName);

        // Check if app should be blocked (uses ADMIN-SELECTED allowlist)
        Set<String> allowedApps = prefs != null ? prefs.getStringSet("admin_allowed_apps", Collections.emptySet()) : Collections.emptySet();
        boolean shouldAllow = AppWhitelist.isAllowed(packageName, allowedApps);

        // If in admin allowlist and not special blocked, don't block
        if (!isSpecialBlocked && shouldAllow) {
            return;
        }

        // Don't block other system apps
        if (!isSpecialBlocked && isSystemApp(packageName)) {
            return;
        }

        Log.d("AppBlocker", "Foreground: " + packageName);

        long now = System.currentTimeMillis();

        // Avoid duplicate blocks within cooldown period
        if (packageName.equals(lastBlockedPackage) && now - lastBlockTime < BLOCK_COOLDOWN_MS) {
            return;
        }

        Log.d("AppBlocker", "BLOCKING: " + packageName);
        lastBlockedPackage = packageName;
        lastBlockTime = now;

        // Redirect to blocked activity
        redirectToBlockedScreen(packageName);
    }

    /**
     * Extract the foreground package name from an accessibility event.
     * For generic "android" or system UI events we walk the windows to find
     * the topmost application window.
     */
    private String detectPackage(AccessibilityEvent event, int eventType) {
        CharSequence pkg = event.getPackageName();
        // "android" and "com.android.systemui" name shared system layers rather than the app in
        // front, so they fall through to the window walk.
        String candidate = pkg != null ? pkg.toString().trim() : "";

        // Fast path: the event already carries a useful package name.
        if (!candidate.isEmpty()
                && !candidate.equals("android")
                && !candidate.equals("com.android.systemui")) {
            return candidate;
        }

        // Slow path: walk the window stack to find the real foreground app.
        List<AccessibilityWindowInfo> windows = getWindows();
        if (windows == null || windows.isEmpty()) {
            return null;
        }

        // Prefer the topmost TYPE_APPLICATION window (layer value is highest = most on-top).
        AccessibilityWindowInfo best = null;
        // Only application windows are considered. With the strict >, the first window seen wins
        // on equal layers.
        for (AccessibilityWindowInfo w : windows) {
            if (w.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                if (best == null || w.getLayer() > best.getLayer()) {
                    best = w;
                }
            }
        }
        if (best != null) {
            AccessibilityNodeInfo root = best.getRoot();
            if (root != null) {
                CharSequence windowPkg = root.getPackageName();
                // The package is read before the node is recycled, because the node must not be
                // used afterwards.
                root.recycle();
                if (windowPkg != null && !windowPkg.toString().isEmpty()) {
                    return windowPkg.toString();
                }
            }
        }
        return null;
    }

    /**
     * Check if a package is a system app (don't block these)
     */
    private boolean isSystemApp(String packageName) {
        try {
            android.content.pm.PackageManager pm = getPackageManager();
            android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            // Unknown packages (NameNotFoundException) return false, so they are treated as
            // non-system and remain blockable.
            return (ai.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Called when service is interrupted; no action is taken
     */
    @Override
    public void onInterrupt() {
    }

    /**
     * Called when service is destroyed
     * Unregister the preference change listener
     */
    @Override
    public void onDestroy() {
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    /**
     * Redirect to BlockedActivity
     * Passes the blocked package name as an extra
     */
    private void redirectToBlockedScreen(String blockedPackage) {
        Intent intent = new Intent(this, BlockedActivity.class);
        // NEW_TASK is required to start an activity from a service context. SINGLE_TOP reuses
        // BlockedActivity if it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                       Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("blocked_app", blockedPackage);
        startActivity(intent);
    }
}
