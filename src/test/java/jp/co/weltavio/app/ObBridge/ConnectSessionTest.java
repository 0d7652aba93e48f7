/*
 * Connects through the binder to BridgeUnit and checks the commands it receives, the events logged
 * and the values read back. It covers the two-word and single-word handshakes, raw CAN through
 * ACTIVATE, and the errors for a missing address, no readable channels and a missing reply. It
 * also covers live channel data and the ways a session ends: by silence, disconnect, FIN or reset.
 */
package jp.co.weltavio.app.ObBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;

import java.util.Arrays;

import bridgeunit.BridgeUnit;

import jp.co.weltavio.app.ObBridge.data.ObBridgeEvData;

import org.junit.Test;

/** Connect and session, live data, disconnect. */
public class ConnectSessionTest extends BridgeTestBase {

    @Test
    public void connectsThroughTheHandshakeWithATwoWordUnit() throws Exception {
        // The unit offers bit 0 of word 1 and bits 0 to 2 of word 0, and the stored mask asks for
        // bits 0 to 3 of word 0 and bit 0 of word 1.
        BridgeUnit.enableBits = 0x0000000100000007L;
        client.call(53, 5);
        client.call(55, "000000010000000F");
        connect();
        assertTrue(events.has(1, 1));
        assertTrue(events.has(2, 7));
        // The REQUEST is the two words ANDed, high word first: 0x7 & 0xF is 7 and 0x1 & 0x1 is 1.
        // Protocol 5 goes out as two digits.
        assertEquals(Arrays.asList("HELLO", "STATUS", "PROTOCOL:05", "REQUEST:0000000100000007", "START"),
                BridgeUnit.received.subList(0, 5));
        assertEquals(2, client.callInt(40));
        assertEquals(7, client.callInt(39));
        Parcel reply = client.call(34);
        // Read back low word first, while event (2, 7) and call 39 give only the low word.
        assertTrue(Arrays.equals(new int[] {7, 1}, reply.createIntArray()));
        reply.recycle();
        // the status reply: speed, distance, fuel and the fuel event
        assertTrue(events.await(8, 30, 1000));
        assertEquals(40, client.callInt(3));
        assertEquals(12345, client.callInt(38));
        assertEquals(30, client.callInt(48));
        // The mileage from the status reply is also stored under PrefOblinkInfoMileage.
        assertEquals(12345, client.callInt(41, "PrefOblinkInfoMileage"));
    }

    @Test
    public void anOlderUnitTakesTheSingleWordPath() throws Exception {
        // With no version the unit takes the single-word path and gets an eight-digit REQUEST.
        BridgeUnit.version = null;
        BridgeUnit.enableBits = 0x00800013L;
        client.call(54, 0x00000011);
        connect();
        // The event carries the unit's bits as offered, bit 23 included, while the request is
        // 0x00800013 & 0x11 = 0x11.
        assertTrue(events.has(2, 0x00800013));
        assertEquals("REQUEST:00000011", awaitReceived("REQUEST"));
        assertEquals("", client.callString(18));
    }

    @Test
    public void rawCanGoesThroughActivateAndGivesEventData() throws Exception {
        // Protocol 19 sends ACTIVATE in place of REQUEST.
        client.call(53, 19);
        connect();
        assertEquals(Arrays.asList("HELLO", "STATUS", "PROTOCOL:19", "ACTIVATE", "START"),
                BridgeUnit.received.subList(0, 5));
        awaitReceived("ALIVE");
        ObBridgeEvData data = null;
        // Call 17 leads with 1 once event data is held, then the parcel follows; it is polled for
        // up to 3 s.
        for (int i = 0; i < 300 && data == null; i++) {
            Thread.sleep(10);
            Parcel reply = client.call(17);
            if (reply.readInt() == 1) {
                data = ObBridgeEvData.CREATOR.createFromParcel(reply);
            }
            reply.recycle();
        }
        assertEquals(0x7E8, data.id);
        assertTrue(Arrays.equals(new byte[] {3, 0x41, 0x0D, 0x28}, data.data));
    }

    @Test
    public void failuresReportTheirErrorCodes() throws Exception {
        // With no address: error -401 and state 0, without any link.
        client.call(52, "");
        client.call(2);
        assertTrue(events.await(3, -401, 1000));
        assertEquals(0, client.callInt(40));

        // an Enable reply with no channel the app can read
        client.call(52, ADDRESS);
        // Bits 1 and 2 of word 1 and bit 23 of word 0 are exactly the bits EnableMasks clears, so
        // nothing is left: error -405, state back to 0, never connected.
        BridgeUnit.enableBits = 0x0000000600800000L;
        client.call(2);
        assertTrue(events.await(3, -405, 10000));
        assertTrue(events.await(1, 0, 1000));
        assertFalse(events.has(1, 2));
    }

    @Test
    public void anOlderUnitWithOnlyBit23IsRefused() throws Exception {
        BridgeUnit.version = null;
        // A single-word unit offering only bit 23 is refused the same way, before any REQUEST goes
        // out.
        BridgeUnit.enableBits = 0x00800000L;
        client.call(2);
        assertTrue(events.await(3, -405, 10000));
        assertTrue(events.await(1, 0, 1000));
        assertFalse(BridgeUnit.received.toString().contains("REQUEST"));
    }

    @Test
    public void aTwoWordEnableReplyThatDoesNotParseSendsNothing() throws Exception {
        // PROTOCOL is answered first with a five-digit Enable line, which fails the 16-digit
        // check, then with a valid one, and only the valid line leads to a REQUEST. PROTOCOL:00 is
        // what goes out when no protocol was stored.
        BridgeUnit.answer("PROTOCOL", "EN:12345", "EN:0000000000000007");
        connect();
        assertEquals(Arrays.asList("HELLO", "STATUS", "PROTOCOL:00", "REQUEST:0000000000000007", "START"),
                BridgeUnit.received.subList(0, 5));
    }

    @Test
    public void aReplyThatNeverComesTimesOut() throws Exception {
        // REQUEST gets no reply at all, so the response timer reports -409 within 8 s and the link
        // closes without reaching state 2.
        BridgeUnit.answer("REQUEST");
        client.call(2);
        assertTrue(events.await(3, -409, 8000));
        assertTrue(events.await(1, 0, 1000));
        assertFalse(events.has(1, 2));
    }

    @Test
    public void liveDataIsReadIntoTheChannelsAndTheClientSetsItsValues() throws Exception {
        BridgeUnit.channels[0] = 55;
        BridgeUnit.channels[1] = 2500;
        BridgeUnit.channels[40] = 9;
        client.call(54, 0x1);
        connect();
        awaitReceived("ALIVE");
        // Call 5 is 1-based: argument n reads channel n - 1 of the unit. The loop waits up to 3 s
        // for channel 0's 55 to arrive.
        for (int i = 0; i < 300 && client.callInt(5, 1) != 55; i++) {
            Thread.sleep(10);
        }
        assertEquals(55, client.callInt(5, 1));
        assertEquals(2500, client.callInt(5, 2));
        // Channel 40 holds 9 on the unit, yet reads 0.
        assertEquals(0, client.callInt(5, 41));
        assertEquals("OBBRIDGE-01", client.callString(32));
        // Values set through calls 4 and 8 come back through 38 and 48, the same reads the status
        // reply filled.
        client.call(4, 777);
        client.call(8, 42);
        assertEquals(777, client.callInt(38));
        assertEquals(42, client.callInt(48));
    }

    @Test
    public void aSilentBridgeTearsTheSessionDown() throws Exception {
        connect();
        ObBridgeCommunicationService service = ObBridgeCommunicationService.getInstance();
        // 8.5 s since the last data: the chunks the bridge sends keep the session past 10 s
        service.lastConnectTime = System.currentTimeMillis() - 8500;
        // 2.5 s on, more than 10 s have passed since the backdated time, yet the state is still 2.
        Thread.sleep(2500);
        assertEquals(2, client.callInt(40));
        // ALIVE now goes unanswered. After backdating by 9.5 s, the service must stop itself
        // within 10 s, send STOP and log state 0.
        BridgeUnit.answer("ALIVE");
        Thread.sleep(1200);
        service.lastConnectTime = System.currentTimeMillis() - 9500;
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("STOP", awaitReceived("STOP"));
        assertTrue(events.has(1, 0));
    }

    @Test
    public void disconnectStopsTheSessionAndClosesTheLink() throws Exception {
        connect();
        // Disconnect passes through state 3 on its way to 0 and sends STOP.
        client.call(1);
        assertTrue(events.await(1, 0, 6000));
        assertTrue(events.has(1, 3));
        assertEquals("STOP", awaitReceived("STOP"));
    }

    @Test
    public void aFinFromTheBridgeEndsTheSession() throws Exception {
        connect();
        // A FIN answering ALIVE is reported as event (4, 0) and ends in state 0.
        BridgeUnit.answer("ALIVE", "FIN");
        assertTrue(events.await(4, 0, 3000));
        assertTrue(events.await(1, 0, 1000));
    }

    @Test
    public void resetConnectionDropsTheLinkWithoutStopSession() throws Exception {
        connect();
        // Call 15 drops to state 0 at once, and 300 ms later STOP has still not been sent.
        client.call(15);
        assertEquals(0, client.callInt(40));
        Thread.sleep(300);
        assertFalse(BridgeUnit.received.contains("STOP"));
    }
}
