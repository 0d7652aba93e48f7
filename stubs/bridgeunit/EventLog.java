/*
 * A client app's IObBridgeLib listener, for the start and the tests: it keeps each event it gets
 * (and prints it, when asked) so that a caller can wait for one.
 */
package bridgeunit;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltavio.app.ObBridge.IObBridgeLibStub;

public final class EventLog extends IObBridgeLibStub {
    private final List<int[]> events = new ArrayList<>();
    private final boolean print;

    public EventLog(boolean print) {
        this.print = print;
    }

    @Override
    public synchronized void reportStatus(int type, int value) {
        if (print) {
            System.out.println("event " + type + ":" + value);
        }
        events.add(new int[] {type, value});
        notifyAll();
    }

    public synchronized boolean has(int type, int value) {
        for (int[] event : events) {
            if (event[0] == type && event[1] == value) {
                return true;
            }
        }
        return false;
    }

    /** Waits up to ms for the event; true once it has come. */
    public synchronized boolean await(int type, int value, long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000L;
        while (!has(type, value)) {
            long left = (end - System.nanoTime()) / 1_000_000L;
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    public synchronized int count() {
        return events.size();
    }

    public synchronized void clear() {
        events.clear();
    }
}
