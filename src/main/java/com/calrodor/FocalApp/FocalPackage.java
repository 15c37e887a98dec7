/*
 * Gives React Native the three native modules, all built on the one shared
 * ReactApplicationContext, and no view managers. The list order is AppBlockerModule,
 * NfcReaderModule, then HeartbeatModule. FocalExample casts the modules by position, so changing
 * the order means changing those casts too.
 */
package com.calrodor.FocalApp;

import com.calrodor.FocalApp.AppBlocking.AppBlockerModule;
import com.calrodor.FocalApp.AppBlocking.NfcReaderModule;
import com.calrodor.FocalApp.Heartbeat.HeartbeatModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Registers the app's native modules with React Native; MainApplication adds it to its packages. */
public class FocalPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new module instances; nothing is kept between calls.
        return Arrays.asList(
                new AppBlockerModule(reactContext),
                new NfcReaderModule(reactContext),
                new HeartbeatModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
