/*
 * Exposes blocking controls to React Native JS as promise-based methods over four things:
 * device-admin status, the "AppBlocker" SharedPreferences file, the system list of enabled
 * accessibility services, and ShieldWatchdog. Arming checks that AccessibilityServiceBlocker is
 * enabled, hands off to BlockListManager, then emits onBlockingStateChanged true. Unlocking clears
 * blocking_active and blocked_apps, clears the watchdog, and emits false.
 * AccessibilityServiceBlocker reads the blocking_active and admin_allowed_apps keys written here
 * on every window event, so writes here take effect on the next app switch. Each promise method
 * catches any Exception; the watchdog methods resolve false instead of rejecting.
 */
package com.calrodor.FocalApp.AppBlocking;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashSet;
import java.util.Set;

/**
 * React Native native module for device-admin app blocking.
 *
 * JS-callable methods:
 *   - requestDeviceAdmin(promise): opens the system prompt; resolves false if admin is already active
 *   - isDeviceAdminActive(promise): source of truth
 *   - blockAllExceptEssential(promise): rejects ACCESSIBILITY_DISABLED if the service is off
 *   - unlockDevice(promise)
 *   - getBlockedApps(promise): returns blocked_apps set
 *   - setAllowedApps(packageNames[], promise): admin-selected allowlist
 *   - getAllowedApps(promise): returns admin_allowed_apps set
 *   - isBlockingActive(promise): returns the `blocking_active` SP flag
 *
 * Emits `onBlockingStateChanged` (boolean) on every block/unblock transition.
 */
public class AppBlockerModule extends ReactContextBaseJavaModule {

    /**
     * Kept for reading preferences, getting system services, starting activities and reaching the
     * JS event emitter.
     */
    private final ReactApplicationContext reactContext;

    public AppBlockerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JS looks the module up by this name; it happens to match the preferences file name, but
        // nothing links the two.
        return "AppBlocker";
    }

    private ComponentName deviceAdminComponent() {
        // Built fresh on each call; ComponentName equality is by package and class name, so every
        // call identifies the same admin receiver.
        return new ComponentName(reactContext, FocalDeviceAdminReceiver.class);
    }

    private DevicePolicyManager devicePolicyManager() {
        // getSystemService can return null, so every caller checks dpm before using it.
        return (DevicePolicyManager)
                reactContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /** True iff Focal is currently an active device admin. Source of truth. */
    @ReactMethod
    public void isDeviceAdminActive(Promise promise) {
        try {
            DevicePolicyManager dpm = devicePolicyManager();
            promise.resolve(dpm != null && dpm.isAdminActive(deviceAdminComponent()));
        } catch (Exception e) {
            Log.e("AppBlocker", "isDeviceAdminActive failed", e);
            // Errors resolve false rather than reject, so JS always receives a boolean here.
            promise.resolve(false);
        }
    }

    /**
     * Opens the system "Activate device admin?" prompt. Promise resolves true
     * once the prompt was opened, false if admin is already active.
     * Caller re-checks isDeviceAdminActive after return.
     */
    @ReactMethod
    public void requestDeviceAdmin(Promise promise) {
        try {
            DevicePolicyManager dpm = devicePolicyManager();
            ComponentName admin = deviceAdminComponent();
            // An already active admin resolves false without showing the prompt, so true only
            // means the prompt was launched, not that the user granted admin.
            if (dpm != null && dpm.isAdminActive(admin)) {
                promise.resolve(false);
                return;
            }
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "This stops Focal from being uninstalled while your focus block is in place.");
            // Starting from the current Activity keeps the prompt in the app's task; from the
            // application context Android requires FLAG_ACTIVITY_NEW_TASK.
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                currentActivity.startActivity(intent);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                reactContext.startActivity(intent);
            }
            promise.resolve(true);
        } catch (Exception e) {
            Log.e("AppBlocker", "requestDeviceAdmin failed", e);
            promise.reject("DEVICE_ADMIN_ERROR", e.getMessage(), e);
        }
    }

    /** Drop device-admin status. */
    @ReactMethod
    public void disableDeviceAdmin(Promise promise) {
        try {
            DevicePolicyManager dpm = devicePolicyManager();
            ComponentName admin = deviceAdminComponent();
            // Removal is attempted only when admin is active; the promise resolves true either
            // way, including when there was nothing to drop.
            if (dpm != null && dpm.isAdminActive(admin)) {
                dpm.removeActiveAdmin(admin);
            }
            promise.resolve(true);
        } catch (Exception e) {
            Log.e("AppBlocker", "disableDeviceAdmin failed", e);
            promise.reject("DEVICE_ADMIN_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Arm the block. Checks that the accessibility service is enabled
     * before arming — rejects descriptively otherwise.
     */
    @ReactMethod
    public void blockAllExceptEssential(Promise promise) {
        try {
            android.util.Log.d("AppBlocker", "blockAllExceptEssential called");
            // Checked first: when the service is off, nothing is written, no event is emitted and
            // the promise rejects with ACCESSIBILITY_DISABLED.
            boolean serviceEnabled = isAccessibilityServiceEnabledSync();
            android.util.Log.d("AppBlocker", "Accessibility service enabled: " + serviceEnabled);

            if (!serviceEnabled) {
                promise.reject(
                        "ACCESSIBILITY_DISABLED",
                        "Accessibility service is not enabled. Please enable it in Settings."
                );
                return;
            }

            BlockListManager blockListManager = new BlockListManager(reactContext);
            blockListManager.blockAllExceptEssential();

            // Verify it was set
            android.content.SharedPreferences prefs = reactContext
                    .getSharedPreferences("AppBlocker", android.content.Context.MODE_PRIVATE);
            // These values are only logged; the promise resolves true even if blocking_active
            // reads back false.
            boolean blockingActive = prefs.getBoolean("blocking_active", false);
            Set<String> blockedApps = prefs.getStringSet("blocked_apps", new HashSet<>());
            android.util.Log.d("AppBlocker", "After blockAllExceptEssential: blocking_active="
                    + blockingActive + ", blocked_apps count=" + blockedApps.size());

            // The event is sent before the promise resolves, so listeners may see it before the
            // awaiting JS code continues.
            emitBlockingState(true);
            promise.resolve(true);
        } catch (Exception e) {
            android.util.Log.e("AppBlocker", "blockAllExceptEssential failed", e);
            promise.reject("BLOCK_ERROR", e.getMessage(), e);
        }
    }

    /** Disarm the block. */
    @ReactMethod
    public void unlockDevice(Promise promise) {
        try {
            android.util.Log.d("AppBlocker", "unlockDevice called");
            android.content.SharedPreferences prefs = reactContext
                    .getSharedPreferences("AppBlocker", android.content.Context.MODE_PRIVATE);
            // Only these two keys change; admin_allowed_apps is kept for the next block. apply
            // updates the in-memory preferences at once, so the accessibility service stops
            // redirecting on its next event, while the disk write happens later.
            prefs.edit()
                    .putBoolean("blocking_active", false)
                    .putStringSet("blocked_apps", new HashSet<>())
                    .apply();
            android.util.Log.d("AppBlocker", "Blocking deactivated, blocked_apps cleared");
            // blocking_active is already false by this point, so if the accessibility service
            // unbinds afterwards it does not report the shield as down.
            ShieldWatchdog.clear(reactContext);
            emitBlockingState(false);
            promise.resolve(true);
        } catch (Exception e) {
            android.util.Log.e("AppBlocker", "unlockDevice failed", e);
            promise.reject("UNLOCK_ERROR", e.getMessage(), e);
        }
    }

    /**
     * No-op hooks that JS event-emitter wrappers call when subscribing and unsubscribing;
     * emitBlockingState sends events whether or not they were called.
     */
    @ReactMethod
    public void addListener(String eventName) {}

    @ReactMethod
    public void removeListeners(int count) {}

    @ReactMethod
    public void isBlockingActive(Promise promise) {
        try {
            android.content.SharedPreferences prefs = reactContext
                    .getSharedPreferences("AppBlocker", android.content.Context.MODE_PRIVATE);
            // Reads only the stored flag; it does not check the accessibility service, so true can
            // be returned while the service is disabled.
            boolean active = prefs.getBoolean("blocking_active", false);
            android.util.Log.d("AppBlocker", "isBlockingActive: " + active);
            promise.resolve(active);
        } catch (Exception e) {
            android.util.Log.e("AppBlocker", "isBlockingActive failed", e);
            promise.reject("STATUS_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Returns the stored blocked_apps set.
     */
    @ReactMethod
    public void getBlockedApps(Promise promise) {
        try {
            android.content.SharedPreferences prefs = reactContext
                    .getSharedPreferences("AppBlocker", android.content.Context.MODE_PRIVATE);
            // A missing key yields the empty default, so JS gets an empty array; array order
            // follows set iteration and is not stable.
            Set<String> blocked = prefs.getStringSet("blocked_apps", new HashSet<>());

            WritableArray array = Arguments.createArray();
            for (String packageName : blocked) {
                array.pushString(packageName);
            }
            promise.resolve(array);
        } catch (Exception e) {
            promise.reject("LIST_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Write the admin-selected allowlist. Is the source of truth for the
     * AccessibilityServiceBlocker allow/block decisions.
     */
    @ReactMethod
    public void setAllowedApps(ReadableArray packageNames, Promise promise) {
        try {
            // Entries are trimmed, and null or blank ones are dropped; duplicates collapse, so ["a
            // ", "a", " "] stores {"a"}. The stored set is replaced, not merged, and an empty or
            // null array clears the allowlist.
            Set<String> allowed = new HashSet<>();
            if (packageNames != null) {
                for (int i = 0; i < packageNames.size(); i++) {
                    String pkg = packageNames.getString(i);
                    if (pkg != null && !pkg.trim().isEmpty()) {
                        allowed.add(pkg.trim());
                    }
                }
            }
            // A new set is stored rather than one returned by getStringSet; SharedPreferences does
            // not allow changing the set it returns.
            reactContext.getSharedPreferences("AppBlocker", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putStringSet("admin_allowed_apps", allowed)
                    .apply();
            android.util.Log.d("AppBlocker", "setAllowedApps: " + allowed.size() + " package(s) allowed");
            promise.resolve(true);
        } catch (Exception e) {
            android.util.Log.e("AppBlocker", "setAllowedApps failed", e);
            promise.reject("SET_ALLOWED_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Returns the ADMIN-selected allowlist as stored.
     */
    @ReactMethod
    public void getAllowedApps(Promise promise) {
        try {
            android.content.SharedPreferences prefs = reactContext
                    .getSharedPreferences("AppBlocker", android.content.Context.MODE_PRIVATE);
            Set<String> allowed = prefs.getStringSet("admin_allowed_apps", new HashSet<>());
            WritableArray array = Arguments.createArray();
            for (String pkg : allowed) {
                array.pushString(pkg);
            }
            promise.resolve(array);
        } catch (Exception e) {
            promise.reject("LIST_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Same check that blockAllExceptEssential uses, so a true here means arming will get past the
     * accessibility gate.
     */
    @ReactMethod
    public void isAccessibilityServiceEnabled(Promise promise) {
        try {
            promise.resolve(isAccessibilityServiceEnabledSync());
        } catch (Exception e) {
            android.util.Log.e("AppBlocker", "isAccessibilityServiceEnabled failed", e);
            promise.reject("ACCESSIBILITY_ERROR", e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------
    // Shield watchdog
    // ------------------------------------------------------------------

    @ReactMethod
    public void setWatchdogSession(String blockSessionId, String blockToken, String backendUrl, Promise promise) {
        try {
            // Argument order differs: JS passes the token second, while setSession receives the
            // backend URL second and the token last.
            ShieldWatchdog.setSession(reactContext, blockSessionId, backendUrl, blockToken);
            promise.resolve(true);
        } catch (Exception e) {
            // Failure resolves false instead of rejecting, so JS must inspect the boolean to know
            // whether the session was stored.
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void clearWatchdog(Promise promise) {
        try {
            ShieldWatchdog.clear(reactContext);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void isShieldDown(Promise promise) {
        try {
            // Errors also resolve false, the same value as the shield being up.
            promise.resolve(ShieldWatchdog.isShieldDown(reactContext));
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    /**
     * Opens Android Settings → Accessibility so users can enable the service.
     */
    @ReactMethod
    public void openAccessibilitySettings(Promise promise) {
        try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // Needed because the Settings screen is started from the application context, not from
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("SETTINGS_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Settings.Secure holds enabled services as one colon-separated string. Membership is a
     * substring test on that string, and a null or empty value means nothing is enabled.
     */
    private boolean isAccessibilityServiceEnabledSync() {
        // Fully qualify the service as "<pkg>/<cls>"; Settings.Secure stores the
        // accessibility list that way (e.g. "com.calrodor.FocalApp/com.calrodor.FocalApp.AppBlocking.AccessibilityServiceBlocker").
        String serviceName = reactContext.getPackageName() + "/" +
                AccessibilityServiceBlocker.class.getCanonicalName();

        String enabledServices = Settings.Secure.getString(
                reactContext.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        // Example: if the stored list is "other/x.Y:" + serviceName, contains finds serviceName
        // and returns true; if the value is null, isEmpty short-circuits to false.
        boolean enabled = !TextUtils.isEmpty(enabledServices) && enabledServices.contains(serviceName);
        android.util.Log.d("AppBlocker", "isAccessibilityServiceEnabledSync: serviceName=" + serviceName
                + ", enabledServices=" + enabledServices + ", enabled=" + enabled);
        return enabled;
    }

    private void emitBlockingState(boolean active) {
        android.util.Log.d("AppBlocker", "emitBlockingState: " + active);
        // Without a live React instance the event is only logged and dropped; JS can recover the
        // current state through isBlockingActive.
        if (reactContext.hasActiveReactInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onBlockingStateChanged", active);
        } else {
            android.util.Log.w("AppBlocker", "No active React instance to emit event");
        }
    }
}
