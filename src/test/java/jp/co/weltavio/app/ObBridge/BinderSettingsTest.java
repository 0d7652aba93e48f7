/*
 * Drives the service's binder through numbered calls and checks that values round-trip: adding and
 * removing a listener, the bridge address, the protocol and enable masks, typed settings by key,
 * the target app's three strings and a stored string. Every test starts from BridgeTestBase's
 * setup, with a listener registered and the address stored.
 */
package jp.co.weltavio.app.ObBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;

/** Clients and events, bridge settings, stored settings, through the binder. */
public class BinderSettingsTest extends BridgeTestBase {

    @Test
    public void aListenerGetsEventsUntilItIsUnregistered() throws Exception {
        // With an empty address the connect call fails at once, and the log gets state 1, error
        // -401, then state 0.
        client.call(52, "");
        client.call(2);
        assertTrue(events.has(1, 1));
        assertTrue(events.has(3, -401));
        assertTrue(events.has(1, 0));
        // Removes the listener, so the second connect must add no events and the count stays the
        // same.
        client.call(10, events);
        int count = events.count();
        client.call(2);
        assertEquals(count, events.count());
    }

    @Test
    public void bridgeSettingsAreStoredAndReadBack() throws Exception {
        // a target that refuses a store open to other apps
        app.deleteSharedPreferences("PrefObBridge");
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        // The store was deleted first, so every value read below must come from the calls in this
        // test.
        client.call(52, ADDRESS);
        assertEquals(ADDRESS, client.callString(6));
        // no Enable reply stored yet: no channels
        Parcel reply = client.call(34);
        assertTrue(Arrays.equals(new int[] {0, 0}, reply.createIntArray()));
        reply.recycle();
        client.call(53, 24);
        client.call(54, 0x00FF00FF);
        // The 16-digit mask is stored as text and read back unchanged, high word first.
        client.call(55, "0000000F000000F0");
        assertEquals(24, client.callInt(16));
        assertEquals(0x00FF00FF, client.callInt(7));
        assertEquals("0000000F000000F0", client.callString(11));
    }

    @Test
    public void eachKindOfSettingIsStoredAndReadBack() throws Exception {
        client.call(42, "PrefKeySpeedCorrect", 105);
        // An unset known key reads its default, 1000 here, while a key the store does not know is
        // never stored and reads -1.
        assertEquals(105, client.callInt(41, "PrefKeySpeedCorrect"));
        assertEquals(1000, client.callInt(41, "PrefKeyFuelCorrect"));
        client.call(42, "PrefKeyUnknown", 7);
        assertEquals(-1, client.callInt(41, "PrefKeyUnknown"));

        client.call(46, "PrefOfflineFileNameForApp", "/sdcard/log.csv");
        assertEquals("/sdcard/log.csv", client.callString(45, "PrefOfflineFileNameForApp"));
        // Call 33 clears a string setting back to "".
        client.call(33, "PrefOfflineFileNameForApp");
        assertEquals("", client.callString(45, "PrefOfflineFileNameForApp"));
        client.call(46, "PrefKeyUnknown", "x");
        assertEquals("", client.callString(45, "PrefKeyUnknown"));
        // The mask's default sets the low 48 bits, one per channel.
        assertEquals("0000FFFFFFFFFFFF", client.callString(45, "PrefOfflineDataMask"));

        client.call(44, "PrefKeyOfflineSendReq", true);
        // Boolean settings read back as 1 or 0, and an unknown key reads 0.
        assertEquals(1, client.callInt(43, "PrefKeyOfflineSendReq"));
        client.call(44, "PrefKeyUnknown", true);
        assertEquals(0, client.callInt(43, "PrefKeyUnknown"));

        client.call(14, "Meter", "com.example.meter", "com.example.meter.Main");
        assertEquals("Meter", client.callString(13));
        assertEquals("com.example.meter", client.callString(50));
        assertEquals("com.example.meter.Main", client.callString(51));

        client.call(12, "hello");
        assertEquals("hello", client.callString(18));
        // None of these calls connects: both reads stay 0 and no connected event (1, 2) is logged.
        assertEquals(0, client.callInt(39));
        assertEquals(0, client.callInt(40));
        assertFalse(events.has(1, 2));
    }
}
