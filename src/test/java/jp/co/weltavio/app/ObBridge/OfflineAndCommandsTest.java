/*
 * Covers offline-log download and the commands that write or filter records, driven through the
 * binder against BridgeUnit. openLog connects through the offline path and reads the list. A
 * download then asks for records by id and writes them, with the trouble codes, to a Shift_JIS CSV
 * whose path is stored; a bad record or a failed write ends it with FINISH instead. Further tests
 * check the TIMESTAMP and CONFIG lines, the FILTER line, and that each command call reaches the
 * bridge.
 */
package jp.co.weltavio.app.ObBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bridgeunit.BridgeUnit;

import jp.co.weltavio.app.ObBridge.data.ObBridgeOfflineDataList;
import jp.co.weltavio.app.ObBridge.data.ObBridgeOfflineInfo;

import org.junit.Test;

/** Offline log download, records and measurements, bridge commands. */
public class OfflineAndCommandsTest extends BridgeTestBase {

    /** Stores a record of the given id: its time, then channel n holding base + n. */
    private static void logRecord(int id, String time, int base) {
        // Index 0 stays unused, so channel n sits at index n for the 48 channels.
        int[] values = new int[49];
        for (int n = 1; n < values.length; n++) {
            values[n] = base + n;
        }
        // Arrays.toString gives "[a, b, ...]", and removing brackets and spaces leaves the comma
        // list, so base 0 yields the time followed by 1,2,...,48.
        BridgeUnit.log.computeIfAbsent(id, k -> new ArrayList<>())
                .add(time + "," + Arrays.toString(Arrays.copyOfRange(values, 1, 49)).replaceAll("[\\[\\] ]", ""));
    }

    /** connectOffline, then initOfflineData up to its result: 0 the list read, 2 no log. */
    private void openLog(int result) throws Exception {
        client.call(28);
        assertTrue(events.await(1, 2, 10000));
        client.call(27);
        assertTrue(events.await(5, result, 3000));
    }

    @Test
    public void anOfflineLogIsDownloadedIntoACsv() throws Exception {
        // Four values, then two trouble codes, each a 17-digit time joined to its code.
        BridgeUnit.logInfo = "10,20,30,40,20261216101010123P0101,20261216101111000U0100";
        // Six rows under each of two ids, twelve records in all, with the base rising by 100 per
        // row.
        for (int row = 0; row < 6; row++) {
            logRecord(1, "2026121609000" + row + "000", 100 * row);
            logRecord(2, "2026121610000" + row + "000", 1000 + 100 * row);
        }
        // Only the first three channels keep their values in the CSV; the rest are written as 0.
        new PrefStore(app).setOfflineDataMask(new int[] {0x7, 0});
        openLog(0);
        // Opening the log sends RESET and ENABLE.
        assertEquals("RESET", awaitReceived("RESET"));
        assertEquals("ENABLE", awaitReceived("ENABLE"));

        Parcel reply = client.call(21);
        // Calls 21 and 23 lead with 1 when info or a list is held, and the parcel follows.
        assertEquals(1, reply.readInt());
        ObBridgeOfflineInfo info = ObBridgeOfflineInfo.CREATOR.createFromParcel(reply);
        reply.recycle();
        assertEquals(Arrays.asList(10, 20, 30, 40),
                Arrays.asList(info.firstValue, info.secondValue, info.thirdValue, info.fourthValue));
        assertEquals("20261216101010123P0101,20261216101111000U0100", info.troubleCodes);
        reply = client.call(23);
        assertEquals(1, reply.readInt());
        ObBridgeOfflineDataList list = ObBridgeOfflineDataList.CREATOR.createFromParcel(reply);
        reply.recycle();
        // One entry per id; the second is id 2 with its six records.
        assertEquals(2, list.dataList.size());
        assertEquals(2, list.dataList.get(1).id);
        assertEquals(6, list.dataList.get(1).count);
        // The entry's time is its id's first 17-digit time, parsed in the default zone to epoch
        // milliseconds.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmssSSS").parse("20261216100000000").getTime(),
                list.dataList.get(1).time);

        events.clear();
        client.call(22, new int[] {1, 2});
        // Ids go out as four hex digits each, comma-separated.
        assertEquals("IDLIST:0001,0002", awaitReceived("IDLIST"));
        // Result 0 ends the download, kind-6 events with 10 and 12 are logged along the way, and
        // ABORT follows.
        assertTrue(events.await(5, 0, 5000));
        assertTrue(events.has(6, 10));
        assertTrue(events.has(6, 12));
        assertEquals("ABORT", awaitReceived("ABORT"));

        String path = client.callString(45, "PrefOfflineFileNameForApp");
        assertTrue(path, path.matches(".*/LogManager/OBLinkLog\\d{12}\\.csv"));
        // The CSV's path is stored under PrefOfflineFileNameForApp, and the file is read back as
        // Shift_JIS.
        List<String> lines = Files.readAllLines(new File(path).toPath(), Charset.forName("Shift_JIS"));
        assertEquals("ID,Date,Trouble code", lines.get(0));
        // Each trouble code is split into its 17-digit time and its code, with - in the ID column.
        assertEquals("-,20261216101010123,P0101", lines.get(1));
        assertEquals("-,20261216101111000,U0100", lines.get(2));
        assertTrue(lines.get(3), lines.get(3).startsWith("ID,Date,Speed(km/h),Engine speed(rpm),Coolant temperature(°C),"));
        // 46 commas make 47 columns: ID, Date and 45 channels, which is the 48 less the three bits
        // EnableMasks clears.
        assertEquals(46, lines.get(3).split(",").length - 1);
        // 16 lines: two headers, two trouble codes and the 12 records.
        assertEquals(16, lines.size());
        StringBuilder zeros = new StringBuilder();
        for (int i = 0; i < 42; i++) {
            zeros.append("0,");
        }
        // Id 1's first record, base 0: the first three channels carry 1, 2, 3 and the other 42 are
        // 0. The last line is id 2's sixth record, base 1500.
        assertEquals("1,20261216090000000,1,2,3," + zeros, lines.get(4));
        assertEquals("2,20261216100005000,1501,1502,1503," + zeros, lines.get(15));

        // Call 37 clears the info, so call 21 then leads with 0.
        client.call(37);
        reply = client.call(21);
        assertEquals(0, reply.readInt());
        reply.recycle();
    }

    @Test
    public void aUnitWithNoLogSaysSo() throws Exception {
        // BridgeUnit holds no log by default, so reading the list ends with result 2.
        openLog(2);
    }

    @Test
    public void aRecordIdNotInTheListEndsTheDownload() throws Exception {
        BridgeUnit.logInfo = "1,2,3,4";
        logRecord(1, "20261216090000000", 0);
        // A well-formed record of id, time and 48 channels, but under id 0x99, which the list does
        // not hold.
        StringBuilder record = new StringBuilder("OD:0099,20261216090000000");
        for (int i = 0; i < 48; i++) {
            record.append(",0");
        }
        // IDLIST is answered with that record in place of the logged ones.
        BridgeUnit.answer("IDLIST", record.toString());
        openLog(0);
        events.clear();
        client.call(22, new int[] {0x99});
        // Result 1 and FINISH end the download, and no file path is stored.
        assertTrue(events.await(5, 1, 3000));
        assertEquals("FINISH", awaitReceived("FINISH"));
        assertEquals("", client.callString(45, "PrefOfflineFileNameForApp"));
    }

    @Test
    public void aRecordThatCannotBeWrittenEndsTheDownload() throws Exception {
        BridgeUnit.logInfo = "1,2,3,4";
        logRecord(1, "20261216090000000", 0);
        openLog(0);
        // the log goes to a full disk
        File full = new File(app.getCacheDir(), "full.csv");
        // Every write to /dev/full fails with no space left on the device, so each write through
        // this link fails.
        Files.createSymbolicLink(full.toPath(), new File("/dev/full").toPath());
        new PrefStore(app).setOfflineFileName(full.getPath());
        events.clear();
        client.call(22, new int[] {1});
        // A failed write ends the download like a bad record, with result 1 and FINISH.
        assertTrue(events.await(5, 1, 3000));
        assertEquals("FINISH", awaitReceived("FINISH"));
    }

    @Test
    public void recordsGoOutAfterATimeStamp() throws Exception {
        connect();
        client.call(19, 1, 2, 3, 4, new int[] {0x7, 0x1}, 10);
        assertTrue(awaitReceived("TIMESTAMP:").matches("TIMESTAMP:\\d{17}"));
        // CONFIG fields: two digits, three groups of four hex digits, the mask high word first in
        // 16 digits, and 10 as eight lowercase hex digits, 0000000a.
        assertEquals("CONFIG:01,0002,0003,0004,0000000100000007,0000000a", awaitReceived("CONFIG:"));
        assertTrue(events.await(5, 0, 3000));
        // TIMESTAMP must reach the bridge before CONFIG.
        assertTrue(BridgeUnit.received.indexOf("CONFIG:01,0002,0003,0004,0000000100000007,0000000a")
                > BridgeUnit.received.indexOf(awaitReceived("TIMESTAMP:")));
        client.call(35, 5, 6, 7, 8, new int[] {0xF, 0}, 255);
        // awaitReceived returns the first CONFIG, so the second is found by CONFIG:05, and 255
        // goes out as 000000ff. This call also stores its mask as the offline data mask.
        assertEquals("CONFIG:05,0006,0007,0008,000000000000000F,000000ff", awaitReceived("CONFIG:05"));
        assertEquals("000000000000000F", client.callString(45, "PrefOfflineDataMask"));
        // a protocol error answering the record is its result, not an error
        BridgeUnit.answer("CONFIG", "NG:PROTO");
        client.call(19, 1, 2, 3, 4, new int[] {0x7, 0x1}, 11);
        // NG:PROTO in answer to CONFIG comes back as result 3, not as error -405.
        assertTrue(events.await(5, 3, 3000));
        assertFalse(events.has(3, -405));
    }

    @Test
    public void aMeasurementSendsItsFilterAndReadsTheData() throws Exception {
        BridgeUnit.channels[2] = 321;
        connect();
        events.clear();
        client.call(36, 12, 10);
        // 10 goes out as 00002710, which is 10000, and 12 goes out as 0012.
        assertEquals("FILTER:0012,00002710", awaitReceived("FILTER:"));
        assertTrue(events.await(7, 0, 3000));
        // Channel 2 of the unit is read with argument 3, since call 5 is 1-based.
        assertEquals(321, client.callInt(5, 3));
    }

    @Test
    public void eachBridgeCommandReachesTheBridge() throws Exception {
        connect();
        // a refused command is reported and the session goes on
        BridgeUnit.answer("DISABLE", "NG:CMD");
        // Codes and expected commands pair by index.
        int[] codes = {24, 25, 26, 29, 20, 47};
        String[] commands = {"ABORT", "OFFRESET", "RESUME", "DISABLE", "RELEASE", "STOP"};
        for (int i = 0; i < codes.length; i++) {
            client.call(codes[i]);
            assertEquals(commands[i], awaitReceived(commands[i]));
        }
        // DISABLE is refused with NG:CMD, logging error -407 and result 1, yet the later commands
        // still go out and STOP ends in state 0.
        assertTrue(events.has(3, -407));
        assertTrue(events.has(5, 1));
        assertTrue(events.await(1, 0, 3000));
        client.call(30);
        client.call(30);
        client.call(31);
        assertEquals(1, client.callInt(49));
    }
}
