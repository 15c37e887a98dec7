// Stand-in for React Native's bridge (React Native is the host program and is not served here).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's Context as the modules see it. The host side attaches the JS event emitter, and
 * reports the current activity's resume and pause.
 */
public class ReactApplicationContext extends ContextWrapper {

    private final List<LifecycleEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Activity currentActivity;
    private volatile DeviceEventManagerModule.RCTDeviceEventEmitter emitter;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        listeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** True once JS is there to receive events. */
    public boolean hasActiveReactInstance() {
        // True once an emitter is attached, not, as in React Native, while a JS instance is
        // running.
        return emitter != null;
    }

    public <T> T getJSModule(Class<T> type) {
        // Every requested type gets the attached emitter cast to it; React Native gives a separate
        // proxy for each JS module.
        return type.cast(emitter);
    }

    /** Host side: JS is loaded and receives events through this emitter. */
    public void attachEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        this.emitter = emitter;
    }

    /** Host side: the activity came to the front. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : listeners) listener.onHostResume();
    }

    /** Host side: the current activity paused; it stays the current one. */
    public void onHostPause() {
        for (LifecycleEventListener listener : listeners) listener.onHostPause();
    }
}
