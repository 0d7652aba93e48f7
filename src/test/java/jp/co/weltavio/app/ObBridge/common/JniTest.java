/*
 * Feeds literal CR-terminated replies to Jni's static parsers and checks their return codes and
 * the caller's arrays and buffers they fill. Near misses of the exact text give -1 or null, and
 * the data parsers write only the slots whose flag bits are set.
 */
package jp.co.weltavio.app.ObBridge.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The wire format's rules and error paths that the handler's branches rest on. */
public class JniTest {

    @Test
    public void repliesAreClassifiedByTheirFirstLine() {
        assertEquals(0, Jni.analyzeType("OK\rFIN\r"));
        // Only the first line counts: FIN then OK gives 4, and OKAY or an unlisted NG reason gives
        // -1.
        assertEquals(4, Jni.analyzeType("FIN\rOK\r"));
        assertEquals(8, Jni.analyzeType("NG:PROTO\r"));
        assertEquals(-1, Jni.analyzeType("OKAY\r"));
        assertEquals(-1, Jni.analyzeType("NG:OTHER\r"));
        assertEquals("", Jni.createSendMessage(21, ""));
        // The payload follows the command name and a colon as given, lowercase hex included.
        assertEquals("IDLIST:0001,00ff", Jni.createSendMessage(12, "0001,00ff"));
    }

    @Test
    public void enableRepliesNeedTheirExactDigits() {
        assertEquals("0080FFFF", Jni.analyzeEnable("EN:0080FFFF\r"));
        // analyzeEnable needs exactly eight hex digits, while analyzeEnable2 rejects the
        // eight-digit form.
        assertNull(Jni.analyzeEnable("EN:000000000080FFFF\r"));
        assertNull(Jni.analyzeEnable2("EN:0080FFFF\r"));
        assertNull(Jni.analyzeEnable("EN:0080FFFG\r"));
        assertNull(Jni.analyzeVersion("VER:\r"));
    }

    @Test
    public void dataRepliesFillOnlyTheSlotsTheFlagsSelect() {
        int[] values = new int[48];
        int[] all = new int[48];
        for (int i = 0; i < all.length; i++) {
            all[i] = i + 1;
        }
        String line = Arrays.toString(all).replaceAll("[\\[\\] ]", "");
        // 0x80000001 sets bits 0 and 31, so slot 0 gets field 1 and slot 31 gets field 32, while
        // slots 1 and 32 stay 0.
        assertNull(Jni.analyzeDataAndAlldata("DT:" + line + "\rOK\r", values, 0x80000001));
        assertEquals(1, values[0]);
        assertEquals(0, values[1]);
        assertEquals(32, values[31]);
        assertEquals(0, values[32]);
        // the name of the last AD reply in the buffer is the one kept
        assertEquals("NEXT", Jni.analyzeDataAndAlldata2("AD:UNIT," + line + "\rAD:NEXT,x\r", values, new int[] {0, 0x8002}));
        assertEquals(34, values[33]);
        assertEquals(48, values[47]);
        // a field that does not parse keeps the value it replaces
        Jni.analyzeDataAndAlldata("DT:7,-5\r", values, 0x3);
        Jni.analyzeDataAndAlldata("DT:x,6\r", values, 0x3);
        assertEquals(7, values[0]);
        assertEquals(6, values[1]);
    }

    @Test
    public void offlineLinesEndOrFailAsTheirCallersExpect() {
        int[] entry = new int[2];
        StringBuffer time = new StringBuffer();
        // The id parses as hex (00A1 is 161) and the count as decimal.
        assertEquals(0, Jni.analyzeOfflineList("OL:00A1,12,20261216090000000\r", entry, time));
        assertEquals(Arrays.asList(0xA1, 12), Arrays.asList(entry[0], entry[1]));
        assertEquals("20261216090000000", time.toString());
        assertEquals(1, Jni.analyzeOfflineList("OL:END\r", entry, new StringBuffer()));
        // A time that is too short gives 1, the same code as OL:END.
        assertEquals(1, Jni.analyzeOfflineList("OL:00A1,12,2026\r", entry, new StringBuffer()));

        int[] record = new int[49];
        assertEquals(2, Jni.analyzeOfflineData("OD:END\r", record, new StringBuffer()));
        // END gives 2 and an empty payload gives -1, while a two-value row and a bare OK both give
        // 1.
        assertEquals(-1, Jni.analyzeOfflineData("OD:\r", record, new StringBuffer()));
        assertEquals(1, Jni.analyzeOfflineData("OD:0001,20261216090000000,1,2\r", record, new StringBuffer()));
        assertEquals(1, Jni.analyzeOfflineData("OK\r", record, new StringBuffer()));

        int[] info = new int[5];
        StringBuffer codes = new StringBuffer();
        assertEquals(0, Jni.analyzeOfflineDataInfo("OI:1,2,3,4,20261216090000000P0101,20261216090000000C0001\r", info, codes));
        // Slot 0 holds 2, as many as the code entries here, and the four values fill slots 1 to 4.
        assertEquals(Arrays.asList(2, 1, 2, 3, 4), Arrays.asList(info[0], info[1], info[2], info[3], info[4]));
        assertEquals("20261216090000000P0101,20261216090000000C0001", codes.toString());
        assertTrue(Jni.analyzeObLinkInfo("OK\r", new int[6], new StringBuffer()) != 0);
    }
}
