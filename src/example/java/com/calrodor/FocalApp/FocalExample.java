/*
 * Runs the app's native modules end to end in one Robolectric run, acting as the JavaScript side
 * would. It installs an extra app and builds the modules from FocalPackage over a
 * ReactApplicationContext whose emitter prints every event. It then calls AppBlocker, NfcReader
 * and FocalHeartbeat methods through call, which prints each Promise. The block is tried once
 * before the secure setting lists AccessibilityServiceBlocker and once after, so both outcomes
 * print. For the heartbeat, the test starts by hand the service that start requested, lets the
 * main looper run, and waits for the local backend to log a request.
 */
package com.calrodor.FocalApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import backend.HeartbeatBackend;

import com.calrodor.FocalApp.AppBlocking.AccessibilityServiceBlocker;
import com.calrodor.FocalApp.AppBlocking.AppBlockerModule;
import com.calrodor.FocalApp.AppBlocking.NfcReaderModule;
import com.calrodor.FocalApp.Heartbeat.HeartbeatModule;
import com.calrodor.FocalApp.Heartbeat.HeartbeatService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays React Native's part: loads the app's modules through FocalPackage over the app's
 * context, calls some of them as JS would, and prints each promise's outcome and each event.
 * Android's part (the installed apps, the user's settings, the started service) is Robolectric's.
 * Run: mvn test -Dtest=FocalExample
 */
@RunWith(RobolectricTestRunner.class)
public class FocalExample {

    @Test
    public void run() throws Exception {
        // Registers com.example.game with Robolectric's package manager, so the block has an
        // installed package outside the allowlist that getBlockedApps can report.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(game);

        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.attachEventEmitter((name, data) -> System.out.println("  event " + name + ": " + data));
        List<NativeModule> modules = new FocalPackage().createNativeModules(reactContext);
        // The casts depend on createNativeModules returning AppBlocker, NfcReader and then the
        // heartbeat module in that fixed order; reordering FocalPackage's list makes these throw
        // ClassCastException.
        AppBlockerModule appBlocker = (AppBlockerModule) modules.get(0);
        NfcReaderModule nfcReader = (NfcReaderModule) modules.get(1);
        HeartbeatModule heartbeat = (HeartbeatModule) modules.get(2);
        for (NativeModule module : modules) System.out.println("module " + module.getName());

        WritableArray allowed = Arguments.createArray();
        // The padding spaces exercise setAllowedApps' trimming; AppBlockerModuleTest expects such
        // a name to be stored trimmed.
        allowed.pushString(" com.example.notes ");
        call("AppBlocker.setAllowedApps", p -> appBlocker.setAllowedApps(allowed, p));
        call("AppBlocker.getAllowedApps", appBlocker::getAllowedApps);
        // The service is not listed as enabled yet, so this prints false, and the block call that
        // follows is expected to be rejected with ACCESSIBILITY_DISABLED.
        call("AppBlocker.isAccessibilityServiceEnabled", appBlocker::isAccessibilityServiceEnabled);
        call("AppBlocker.blockAllExceptEssential", appBlocker::blockAllExceptEssential);

        System.out.println("(the user turns the accessibility service on)");
        // The value takes the form package/class naming AccessibilityServiceBlocker, which is the
        // entry isAccessibilityServiceEnabled looks for.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AccessibilityServiceBlocker.class.getName());
        call("AppBlocker.isAccessibilityServiceEnabled", appBlocker::isAccessibilityServiceEnabled);
        call("AppBlocker.blockAllExceptEssential", appBlocker::blockAllExceptEssential);
        call("AppBlocker.getBlockedApps", appBlocker::getBlockedApps);
        // No FEATURE_NFC flag is set on the package manager here, so this is expected to resolve
        // false, as in NfcReaderModuleTest's no-hardware case.
        call("NfcReader.isNfcSupported", nfcReader::isNfcSupported);

        try (HeartbeatBackend backend = new HeartbeatBackend()) {
            // start only asks Android to start HeartbeatService, and Robolectric does not run it,
            // so the next two lines fetch that intent and create and start the service by hand
            // with startId 1.
            call("FocalHeartbeat.start", p -> heartbeat.start("session-1", backend.url(), "token-1", 60_000, p));
            Intent started = shadowOf(app).getNextStartedService();
            Robolectric.buildService(HeartbeatService.class, started).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The request reaches the backend asynchronously, so this polls in real time for at
            // most 50 × 100 ms = 5 s and stops at the first request; if none arrives, nothing is
            // printed and the run goes on.
            for (int i = 0; i < 50 && backend.requests().isEmpty(); i++) Thread.sleep(100);
            for (HeartbeatBackend.Request r : backend.requests()) {
                System.out.println("  backend got " + r.body + " with token " + r.token);
            }
            call("FocalHeartbeat.isRunning", heartbeat::isRunning);
        }
        call("AppBlocker.unlockDevice", appBlocker::unlockDevice);
    }

    /**
     * Runs one bridge method with a fresh Promise and prints it as soon as the method returns, so
     * a promise settled later on another thread prints in whatever state it had at that moment.
     */
    private static void call(String method, Consumer<Promise> invocation) {
        Promise promise = new Promise();
        invocation.accept(promise);
        System.out.println(method + " -> " + promise);
    }
}
