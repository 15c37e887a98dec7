/*
 * Tests NfcReaderModule against Robolectric's NFC shadow. nfcHardware sets FEATURE_NFC so that
 * getDefaultAdapter returns an adapter. readerModeOn adds a resumed activity and enables reader
 * mode through the bridge. read builds an NDEF tag from the given records and dispatches it to the
 * adapter. The module reports a read as onNfcTagRead with the decoded text and then onNfcAction
 * with LOCK, UNLOCK or INVALID, or else as onNfcTagError. The cases cover missing hardware, the
 * activity and pause rules for reader mode, which record is chosen, status-byte decoding and the
 * toggle tag.
 */
package com.calrodor.FocalApp.AppBlocking;

import static com.calrodor.FocalApp.ReactHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.provider.Settings;

import com.calrodor.FocalApp.ReactHost;
import com.facebook.react.bridge.Promise;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcReaderModuleTest {

    private final ReactHost host = new ReactHost();
    private final NfcReaderModule reader = host.module("NfcReader");

    private NfcAdapter nfcHardware() {
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Without the feature flag, getDefaultAdapter returns null, which the no-hardware test
        // relies on.
        return NfcAdapter.getDefaultAdapter(host.app);
    }

    /** Reader mode on in a resumed activity, as JS turns it on. */
    private NfcAdapter readerModeOn() {
        NfcAdapter adapter = nfcHardware();
        // enableReaderMode needs a current activity, and onHostResume makes this one current.
        host.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(true, call(reader::enableReaderMode).getValue());
        return adapter;
    }

    private List<String> read(NfcAdapter adapter, NdefRecord... records) {
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(records));
        // The mock tag offers only NDEF and carries the message in its extras, which is where Ndef
        // reads the records from.
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 0L);
        // Clearing first leaves only this tag's events in the list. The returned list is the live
        // host.events, so read from it before the next read.
        host.events.clear();
        shadowOf(adapter).dispatchTagDiscovered(tag);
        return host.events;
    }

    private static NdefRecord text(byte status, byte[] languageAndText) {
        // Builds a raw RTD_TEXT payload from the status byte followed by the given language and
        // text bytes, so tests can set flag and length bits that createTextRecord would otherwise
        // compute.
        byte[] payload = new byte[languageAndText.length + 1];
        payload[0] = status;
        System.arraycopy(languageAndText, 0, payload, 1, languageAndText.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    private void setBlocking(boolean active) {
        // Sets the blocking_active flag that the toggle tag's action depends on.
        host.app.getSharedPreferences("AppBlocker", Context.MODE_PRIVATE).edit()
                .putBoolean("blocking_active", active).commit();
    }

    @Test
    public void withoutNfcHardwareNothingIsSupported() {
        assertEquals(false, call(reader::isNfcSupported).getValue());
        assertEquals(false, call(reader::isNfcEnabled).getValue());
        host.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        // Even with a resumed activity present, the rejection is NFC_NOT_SUPPORTED.
        assertEquals("NFC_NOT_SUPPORTED", call(reader::enableReaderMode).getCode());
    }

    @Test
    public void nfcAvailabilityFollowsTheHardwareAndOpensSettings() {
        NfcAdapter adapter = nfcHardware();
        shadowOf(adapter).setEnabled(false);
        assertEquals(true, call(reader::isNfcSupported).getValue());
        assertEquals(false, call(reader::isNfcEnabled).getValue());
        shadowOf(adapter).setEnabled(true);
        assertEquals(true, call(reader::isNfcEnabled).getValue());

        assertEquals(true, call(reader::openNfcSettings).getValue());
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void readerModeNeedsAnActivityAndIsReleasedWhenTheHostPauses() {
        NfcAdapter adapter = nfcHardware();
        // No activity has been resumed yet, so enabling is rejected with NO_ACTIVITY even though
        // the hardware exists.
        Promise noActivity = call(reader::enableReaderMode);
        assertEquals("NO_ACTIVITY", noActivity.getCode());

        readerModeOn();
        assertTrue(shadowOf(adapter).isInReaderMode());
        // Pausing the host turns reader mode off. The next enable call resolves true again without
        // another resume.
        host.context.onHostPause();
        assertFalse(shadowOf(adapter).isInReaderMode());

        assertEquals(true, call(reader::enableReaderMode).getValue());
        assertEquals(true, call(reader::disableReaderMode).getValue());
        assertFalse(shadowOf(adapter).isInReaderMode());
    }

    @Test
    public void aTagsTextIsReadAndValidatedIntoAnAction() {
        NfcAdapter adapter = readerModeOn();
        // Only the first text record counts: the URI record is skipped and the second text record
        // is ignored, so the read is focal-lock-0001 and the action is LOCK.
        assertEquals(Arrays.asList("onNfcTagRead=focal-lock-0001", "onNfcAction=LOCK"),
                read(adapter, NdefRecord.createUri("https://example.org"), NdefRecord.createTextRecord("en", "focal-lock-0001"),
                        NdefRecord.createTextRecord("en", "focal-unlock-0001")));
        assertEquals("onNfcAction=UNLOCK", read(adapter, NdefRecord.createTextRecord("en", "focal-unlock-0001")).get(1));
        // A text found in neither set gives INVALID, but onNfcTagRead still comes first, at index
        // 0.
        assertEquals("onNfcAction=INVALID", read(adapter, NdefRecord.createTextRecord("en", "focal-lock-9999")).get(1));
    }

    @Test
    public void aTextInBothSetsTogglesOnTheBlockingState() {
        NfcAdapter adapter = readerModeOn();
        NdefRecord toggle = NdefRecord.createTextRecord("en", "focal-toggle-0001");
        // The shared text gives LOCK while no block is active and UNLOCK while one is, so the
        // action follows blocking_active rather than the tag.
        assertEquals("onNfcAction=LOCK", read(adapter, toggle).get(1));
        setBlocking(true);
        assertEquals("onNfcAction=UNLOCK", read(adapter, toggle).get(1));
        setBlocking(false);
        assertEquals("onNfcAction=LOCK", read(adapter, toggle).get(1));
    }

    @Test
    public void textRecordsAreDecodedByTheirStatusByte() {
        NfcAdapter adapter = readerModeOn();
        byte[] utf16 = "focal-unlock-0001".getBytes(StandardCharsets.UTF_16);
        // Five language bytes, en-GB, come first, then the UTF-16 text.
        byte[] languageAndUtf16 = new byte[utf16.length + 5];
        System.arraycopy("en-GB".getBytes(StandardCharsets.US_ASCII), 0, languageAndUtf16, 0, 5);
        System.arraycopy(utf16, 0, languageAndUtf16, 5, utf16.length);
        // 0x80 | 5 = 0x85 sets the UTF-16 flag and a language length of 5. In the next check, 0x42
        // masked to its low six bits is 2, so en is the language and hi is the text.
        assertEquals("onNfcTagRead=focal-unlock-0001", read(adapter, text((byte) (0x80 | 5), languageAndUtf16)).get(0));
        // The high bits beside the UTF-16 flag are not part of the language length.
        assertEquals("onNfcTagRead=hi", read(adapter, text((byte) 0x42, "enhi".getBytes(StandardCharsets.UTF_8))).get(0));
    }

    @Test
    public void tagsWithoutNdefOrTextAreReportedAsErrors() {
        NfcAdapter adapter = readerModeOn();
        host.events.clear();
        // A tag offering only NFC_A has no NDEF technology, so the error comes before any record
        // is examined.
        shadowOf(adapter).dispatchTagDiscovered(
                Tag.createMockTag(new byte[] {1}, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0L));
        assertEquals(Arrays.asList("onNfcTagError=Tag is not NDEF formatted"), host.events);

        NdefRecord emptyPayload = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], new byte[0]);
        // Status 5 claims a five-byte language, but only two bytes follow, so this record is
        // skipped like the empty one. With the URI record skipped too, no text is left.
        NdefRecord languageLongerThanPayload = text((byte) 5, "en".getBytes(StandardCharsets.US_ASCII));
        assertEquals(Arrays.asList("onNfcTagError=No text record found"),
                read(adapter, emptyPayload, languageLongerThanPayload, NdefRecord.createUri("https://example.org")));
    }
}
