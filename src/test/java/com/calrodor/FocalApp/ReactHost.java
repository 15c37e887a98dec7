/*
 * Builds the app's native modules the way FocalPackage does, on Robolectric's application, and
 * records each emitted event as a name=data string for tests to inspect.
 */
package com.calrodor.FocalApp;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

/** React Native's side for the tests: the modules as FocalPackage makes them, and what JS gets. */
public final class ReactHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ReactApplicationContext context = new ReactApplicationContext(app);
    /** Each emitted event as "name=data". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<NativeModule> modules;

    public ReactHost() {
        // Attached before the modules are made, so they find JS already present from construction
        // on.
        context.attachEventEmitter((name, data) -> events.add(name + "=" + data));
        modules = new FocalPackage().createNativeModules(context);
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        for (NativeModule module : modules) {
            if (module.getName().equals(name)) return (T) module;
        }
        throw new AssertionError("no module " + name);
    }

    /**
     * Runs the method synchronously with a fresh promise, so a module that settles later, on
     * another thread, fails here; a rejected promise is returned too, with a null value.
     */
    public static Promise call(Consumer<Promise> method) {
        Promise promise = new Promise();
        method.accept(promise);
        if (!promise.isSettled()) throw new AssertionError("promise left pending");
        return promise;
    }

    public static List<String> strings(Object array) {
        ReadableArray readable = (ReadableArray) array;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < readable.size(); i++) out.add(readable.getString(i));
        // Sorted so checks do not depend on the module's order; ["b","a"] gives [a, b].
        Collections.sort(out);
        return out;
    }

    /** Waits for ShieldWatchdog's report threads to finish their deliveries. */
    public static void awaitReports() throws InterruptedException {
        // Joins only report threads alive at this moment, for up to 20 s each; a timeout does not
        // throw, so the test simply goes on.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("focal-shield-report")) thread.join(20_000);
        }
    }
}
