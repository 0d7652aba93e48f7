/*
 * Gives every test the same start and the shared waits. Because the service answers on other
 * threads, connect and awaitReceived poll with timeouts instead of checking once.
 */
package jp.co.weltavio.app.ObBridge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import bridgeunit.BridgeUnit;
import bridgeunit.BridgeUnitShadow;
import bridgeunit.Client;
import bridgeunit.EventLog;
import bridgeunit.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Boots the app with the bridge unit stand-in, binds as a client app, registers a listener and
 * stores the bridge's address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeUnitShadow.class)
public abstract class BridgeTestBase {
    static final String ADDRESS = "00:11:22:33:44:55";

    Application app;
    ObBridgeEventMonitorService monitor;
    Client client;
    final EventLog events = new EventLog(false);

    @Before
    public void setUp() throws Exception {
        // Reset first, so answers, logs and received lines from an earlier test do not carry over.
        BridgeUnit.reset();
        app = RuntimeEnvironment.getApplication();
        monitor = Host.boot(app);
        Host.bluetoothOn();
        client = new Client(Host.bind(app));
        // Cleared so a test's getNextStartedService sees only services started after setup.
        shadowOf(app).clearStartedServices();
        // The listener is registered before the address is stored, so every event from here on is
        // logged.
        client.call(9, events);
        client.call(52, ADDRESS);
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    void connect() throws Exception {
        client.call(2);
        // State event (1, 2) means connected; the wait allows up to 10 s.
        assertTrue("connected", events.await(1, 2, 10000));
    }

    /** Waits for the bridge unit to receive a command line starting with the given text. */
    static String awaitReceived(String start) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // The list is scanned under its own lock, and the first match in arrival order is
            // returned. A test that sends a second command with the same start therefore passes a
            // longer prefix, as with CONFIG:05.
            synchronized (BridgeUnit.received) {
                for (String line : BridgeUnit.received) {
                    if (line.startsWith(start)) {
                        return line;
                    }
                }
            }
            // 1000 rounds of 10 ms give about 10 s before failing with the lines received so far.
            Thread.sleep(10);
        }
        throw new AssertionError("the bridge never received " + start + " in " + BridgeUnit.received);
    }
}
