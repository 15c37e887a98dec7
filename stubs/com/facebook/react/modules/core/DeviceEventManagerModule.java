// Stand-in for React Native's bridge (React Native is the host program and is not served here).
package com.facebook.react.modules.core;

/** Holds the JS-side receiver of the events that modules emit. */
public final class DeviceEventManagerModule {

    private DeviceEventManagerModule() {}

    /** The JS side; the host attaches one to the ReactApplicationContext. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
