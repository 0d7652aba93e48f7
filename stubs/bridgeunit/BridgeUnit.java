/*
 * STAND-IN for the OBD bridge unit, a device that can't be had here. It plays the unit on each
 * RFCOMM socket the app opens (BridgeUnitShadow hands them over): from one long-lived thread per
 * socket it reads the app's CR-terminated commands and answers them in the wire format of
 * jp.co.weltavio.app.ObBridge.common.Jni (README.md has the table). What it reports comes from its
 * caller through the static fields below, each with a plain default; reset() restores them.
 */
package bridgeunit;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadow.api.Shadow;

public final class BridgeUnit {
    /** Answered to HELLO; null plays an older unit, which answers HELLO and STATUS with NG:CMD. */
    public static volatile String version;
    /** Enable bits, low word in the low 32 bits: 16 hex digits from a unit with a version, else 8. */
    public static volatile long enableBits;
    /** The name that AD data replies carry. */
    public static volatile String name;
    /** Channel values, slot n for bit n. */
    public static final int[] channels = new int[48];
    /** The status reply: protocol, speed, fuel, interval, distance, reserved. */
    public static final int[] status = new int[6];
    /** The CAN frame sent for each keep-alive in RAWCAN (protocol 19): hex id, then hex bytes. */
    public static volatile String canFrame;
    /** The offline log's info (four values, then trouble codes); null means no log. */
    public static volatile String logInfo;
    /** The offline log: record id to its rows, each "time,v1,...,v48". */
    public static final Map<Integer, List<String>> log = Collections.synchronizedMap(new TreeMap<>());
    /** Every command line received, in order, without its CR. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private static final Map<String, String[]> answers = Collections.synchronizedMap(new HashMap<>());

    private BridgeUnit() {
    }

    public static void reset() {
        version = "OBB-2.0";
        enableBits = 0x7L;
        name = "OBBRIDGE-01";
        int[] values = {40, 1500, 80};
        for (int i = 0; i < channels.length; i++) {
            channels[i] = i < values.length ? values[i] : 0;
        }
        int[] statusValues = {0, 40, 30, 1, 12345, 0};
        System.arraycopy(statusValues, 0, status, 0, status.length);
        canFrame = "7E8,03,41,0D,28";
        logInfo = null;
        log.clear();
        received.clear();
        answers.clear();
    }

    static {
        reset();
    }

    /** From now on the command (its name, as HELLO or IDLIST) is answered with these lines; none means silence. */
    public static void answer(String command, String... lines) {
        answers.put(command, lines);
    }

    /** Starts the unit's side of a socket the app has just made. */
    static void attach(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        Thread unit = new Thread(() -> serve(socket, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()),
                "BridgeUnit");
        unit.setDaemon(true);
        unit.start();
    }

    private static void serve(BluetoothSocket socket, InputStream fromApp, OutputStream toApp) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!socket.isConnected()) {
            if (System.nanoTime() > deadline) {
                return;
            }
            pause();
        }
        Session session = new Session(toApp);
        StringBuilder line = new StringBuilder();
        try {
            // Polls, so that no read waits on a pipe whose writer thread has ended; returning once the
            // app has closed the socket and all it wrote is read ends this thread, and the app's
            // pending read fails as a lost link.
            while (true) {
                if (fromApp.available() == 0) {
                    if (!socket.isConnected()) {
                        break;
                    }
                    pause();
                    continue;
                }
                int c = fromApp.read();
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                received.add(line.toString());
                session.handle(line.toString());
                line.setLength(0);
            }
        } catch (IOException e) {
            // the app's side has gone
        }
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One link's state: the protocol set and whether a session streams data. */
    private static final class Session {
        private final OutputStream toApp;
        private int protocol = -1;
        private boolean streaming = false;

        Session(OutputStream toApp) {
            this.toApp = toApp;
        }

        void handle(String line) throws IOException {
            int colon = line.indexOf(':');
            String command = colon < 0 ? line : line.substring(0, colon);
            String payload = colon < 0 ? "" : line.substring(colon + 1);
            String[] scripted = answers.get(command);
            if (scripted != null) {
                send(scripted);
                return;
            }
            switch (command) {
                case "HELLO":
                    send(version != null ? "VER:" + version : "NG:CMD");
                    break;
                case "STATUS":
                    send(version != null ? "ST:" + join(status) : "NG:CMD");
                    break;
                case "PROTOCOL":
                    protocol = Integer.parseInt(payload);
                    send("EN:" + (version != null ? String.format("%016X", enableBits) : String.format("%08X", (int) enableBits)));
                    break;
                case "START":
                    streaming = true;
                    send("OK");
                    break;
                case "STOP":
                    streaming = false;
                    send("OK");
                    break;
                case "ALIVE":
                    if (streaming) {
                        send(protocol == 19 ? "CAN:" + canFrame : "AD:" + name + "," + join(channels));
                    }
                    break;
                case "FILTER":
                    send("DT:" + join(channels), "OK");
                    break;
                case "RESET":
                    send(logInfo != null ? "OI:" + logInfo : "NOLOG");
                    break;
                case "ENABLE":
                    sendList();
                    break;
                case "IDLIST":
                    sendRecords(payload);
                    break;
                case "OFFRESET":
                    streaming = false;
                    break;
                case "RESUME":
                    streaming = true;
                    break;
                case "REQUEST":
                case "ACTIVATE":
                case "TIMESTAMP":
                case "CONFIG":
                case "FINISH":
                case "DISABLE":
                case "PAUSE":
                case "ABORT":
                case "RELEASE":
                    send("OK");
                    break;
                default:
                    send("NG:CMD");
                    break;
            }
        }

        private void sendList() throws IOException {
            synchronized (log) {
                for (Map.Entry<Integer, List<String>> entry : log.entrySet()) {
                    String first = entry.getValue().get(0);
                    send(String.format("OL:%04X,%d,%s", entry.getKey(), entry.getValue().size(),
                            first.substring(0, first.indexOf(','))));
                }
            }
            send("OL:END");
        }

        private void sendRecords(String ids) throws IOException {
            for (String id : ids.split(",")) {
                List<String> rows = id.isEmpty() ? null : log.get(Integer.parseInt(id, 16));
                if (rows != null) {
                    for (String row : rows) {
                        send(String.format("OD:%04X,%s", Integer.parseInt(id, 16), row));
                    }
                }
            }
            send("OD:END");
        }

        private void send(String... lines) throws IOException {
            for (String reply : lines) {
                toApp.write((reply + "\r").getBytes("US-ASCII"));
            }
            toApp.flush();
        }
    }

    private static String join(int[] values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            text.append(i > 0 ? "," : "").append(values[i]);
        }
        return text.toString();
    }
}
