/*
 * THE START. Robolectric, the Android host here, runs only under JUnit, so this runner does the
 * host's part and no more: boot, Bluetooth on with the bridge unit stand-in attached, a client app
 * that binds, registers a listener, stores the bridge's address, connects, prints each event and
 * a few values read back, and disconnects. Run it with the start command in README.md.
 */
package bridgeunit;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeUnitShadow.class)
public class ObBridgeStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.boot(app);
        Host.bluetoothOn();
        Client client = new Client(Host.bind(app));
        EventLog events = new EventLog(true);
        client.call(9, events);
        client.call(52, "00:11:22:33:44:55");
        System.out.println("connect to " + client.callString(6));
        client.call(2);
        if (!events.await(1, 2, 15000)) {
            throw new AssertionError("no connection to the bridge");
        }
        events.await(8, 30, 2000);
        Thread.sleep(1500);
        System.out.println("speed " + client.callInt(3) + ", distance " + client.callInt(38)
                + ", fuel " + client.callInt(48) + ", mode " + client.callInt(39)
                + ", channel 1 " + client.callInt(5, 1) + ", name " + client.callString(32));
        client.call(1);
        events.await(1, 0, 10000);
        System.out.println("disconnected, state " + client.callInt(40));
        Host.shutdown();
    }
}
