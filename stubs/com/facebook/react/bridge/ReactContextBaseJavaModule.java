// Stand-in for React Native's bridge (React Native is the host program and is not served here).
package com.facebook.react.bridge;

import android.app.Activity;

/** A native module that holds the context it was made with. */
public abstract class ReactContextBaseJavaModule implements NativeModule {

    /**
     * Unlike React Native's base module, this stub offers no getReactApplicationContext accessor.
     */
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    protected final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }
}
