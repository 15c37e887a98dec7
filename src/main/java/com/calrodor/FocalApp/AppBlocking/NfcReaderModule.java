/*
 * Exposes NFC tag reading to React Native JavaScript under the name NfcReader. JS checks support,
 * calls enableReaderMode to put the current activity into reader mode for NFC-A tags, and listens
 * for events. The platform then calls onTagDiscovered, which reads the first NDEF text record,
 * maps its text to LOCK, UNLOCK or INVALID through validateTagHash, and emits onNfcTagRead and
 * onNfcAction, or else onNfcTagError. The adapter used to enable reader mode is kept in a field so
 * disableReaderMode and onHostPause can turn it off. Nothing turns it back on after resume, so JS
 * must call enableReaderMode again.
 */
package com.calrodor.FocalApp.AppBlocking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class NfcReaderModule extends ReactContextBaseJavaModule
        implements NfcAdapter.ReaderCallback, LifecycleEventListener {

    private static final String TAG = "NfcReaderModule";

    private NfcAdapter nfcAdapter;
    private final ReactApplicationContext reactContext;

    public NfcReaderModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        // Registering here is what lets onHostPause turn reader mode off when the host activity
        // pauses.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "NfcReader";
    }

    // ─── Exposed React methods ────────────────────────────────────────────────

    @ReactMethod
    public void isNfcSupported(Promise promise) {
        // A null default adapter means the device has no NFC hardware; isNfcEnabled also checks
        // the user's on/off setting.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(reactContext);
        promise.resolve(adapter != null);
    }

    @ReactMethod
    public void isNfcEnabled(Promise promise) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(reactContext);
        promise.resolve(adapter != null && adapter.isEnabled());
    }

    /** Opens Android NFC settings so the user can toggle NFC. */
    @ReactMethod
    public void openNfcSettings(Promise promise) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
            // ReactApplicationContext is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK, or the platform throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("NFC_SETTINGS_ERROR", e.getMessage(), e);
        }
    }

    /** Switches the activity into NFC reader mode. */
    @ReactMethod
    public void enableReaderMode(Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No current activity");
            return;
        }
        try {
            // The adapter is kept in the field rather than a local so that disableReaderMode and
            // onHostPause act on the same adapter.
            nfcAdapter = NfcAdapter.getDefaultAdapter(reactContext);
            if (nfcAdapter == null) {
                promise.reject("NFC_NOT_SUPPORTED", "NFC not supported on this device");
                return;
            }

            // Only NFC-A tags are polled, so tags using other technologies are not discovered
            // while reader mode is on.
            int flags = NfcAdapter.FLAG_READER_NFC_A;

            Bundle extras = new Bundle();
            // This is the presence-check interval, in milliseconds, for a tag that stays in the
            // field.
            extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);

            nfcAdapter.enableReaderMode(activity, this, flags, extras);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("NFC_ENABLE_ERROR", e.getMessage(), e);
        }
    }

    /** Exits NFC reader mode. */
    @ReactMethod
    public void disableReaderMode(Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No current activity");
            return;
        }
        try {
            if (nfcAdapter != null) {
                nfcAdapter.disableReaderMode(activity);
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("NFC_DISABLE_ERROR", e.getMessage(), e);
        }
    }

    // ─── Reader callback ──────────────────────────────────────────────────────

    @Override
    public void onTagDiscovered(Tag tag) {
        // Ndef.get returns null for a tag that is not NDEF formatted. This return comes before the
        // try, so the finally close is not reached for such tags.
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            sendEvent("onNfcTagError", "Tag is not NDEF formatted");
            return;
        }
        try {
            ndef.connect();
            // The cached message is the one read when the tag was discovered; getNdefMessage reads
            // the tag again only when there was none.
            NdefMessage message = ndef.getCachedNdefMessage();
            if (message == null) {
                message = ndef.getNdefMessage();
            }
            if (message == null) {
                sendEvent("onNfcTagError", "No NDEF message found");
                return;
            }

            // The first well-formed text record wins and any later records are ignored.
            // onNfcAction is emitted even when the action is "INVALID", so JS must check that value.
            for (NdefRecord record : message.getRecords()) {
                String text = extractText(record);
                if (text != null) {
                    String action = validateTagHash(text);
                    sendEvent("onNfcTagRead", text);
                    sendEvent("onNfcAction", action);
                    return;
                }
            }
            sendEvent("onNfcTagError", "No text record found");
        } catch (IOException | FormatException e) {
            sendEvent("onNfcTagError", "Read error: " + e.getMessage());
            Log.e(TAG, "NDEF error", e);
        } finally {
            try {
                // This runs on every path after connect, including the early return for a missing
                // message, so the tag connection is always released.
                ndef.close();
            } catch (IOException e) {
                Log.e(TAG, "Close error", e);
            }
        }
    }

    // ─── Lifecycle (LifecycleEventListener) ──────────────────────────────────

    @Override
    public void onHostResume() {}

    @Override
    public void onHostPause() {
        // Reader mode is tied to the resumed activity, so it is turned off here; onHostResume does
        // not restore it.
        Activity activity = getCurrentActivity();
        if (activity != null && nfcAdapter != null) {
            nfcAdapter.disableReaderMode(activity);
        }
    }

    @Override
    public void onHostDestroy() {}

    // ─── Event emitter stubs ──────────────────────────────────────────────────

    @ReactMethod
    public void addListener(String eventName) {}

    /**
     * This and addListener are no-ops that accept the calls React Native's NativeEventEmitter
     * makes when JS subscribes and unsubscribes. sendEvent emits whether or not they were called.
     */
    @ReactMethod
    public void removeListeners(int count) {}

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private String extractText(NdefRecord record) {
        if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN) return null;
        if (!Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) return null;
        byte[] payload = record.getPayload();
        if (payload.length == 0) return null;
        // In the status byte, the low six bits give the language code length and bit 7 selects
        // UTF-16 over UTF-8. Example: payload 0x02 'e' 'n' 'o' 'k' gives langLen 2 and UTF-8, and
        // the text starts at offset 3 and runs 2 bytes, giving "ok".
        int langLen = payload[0] & 0x3F;
        // A declared language length past the end of the payload returns null instead of letting
        // the String constructor throw.
        if (1 + langLen > payload.length) return null;
        boolean isUtf16 = (payload[0] & 0x80) != 0;
        Charset charset = isUtf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8;
        return new String(payload, 1 + langLen, payload.length - 1 - langLen, charset);
    }

    private String validateTagHash(String hash) {
        boolean isLock = ValidHashes.LOCK_HASHES.contains(hash);
        boolean isUnlock = ValidHashes.UNLOCK_HASHES.contains(hash);
        // Example: a hash in neither set gives INVALID, and a hash only in LOCK_HASHES gives LOCK.
        if (!isLock && !isUnlock) return "INVALID";
        if (isLock && isUnlock) {
            // A hash in both sets toggles the state. If blocking_active is true, as
            // BlockListManager writes it, the result is UNLOCK; if it is false or missing, the
            // result is LOCK.
            boolean isBlocking = reactContext
                    .getSharedPreferences("AppBlocker", Context.MODE_PRIVATE)
                    .getBoolean("blocking_active", false);
            return isBlocking ? "UNLOCK" : "LOCK";
        }
        return isLock ? "LOCK" : "UNLOCK";
    }

    private void sendEvent(String eventName, String data) {
        // Without an active React instance the event is dropped, so a tag read before JS is ready
        // produces no callback.
        if (reactContext.hasActiveReactInstance()) {
            reactContext
                .getJSModule(
                    com.facebook.react.modules.core.DeviceEventManagerModule
                        .RCTDeviceEventEmitter.class)
                .emit(eventName, data);
        }
    }
}
