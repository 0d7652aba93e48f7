/*
 * Exercises the monitor service through real broadcasts. Boot starts the monitor and registers
 * Bluetooth link and battery receivers, and ACL broadcasts keep its set of linked addresses, so a
 * connect waits while the bridge's own address is still linked. Charging starts the communication
 * service and then the stored target's activity, or reconnects a service that is already bound,
 * and unplugging closes the connection window. Broadcasts are delivered by idling the main looper,
 * so each assertion sees the receivers' effects.
 */
package jp.co.weltavio.app.ObBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.time.Duration;

import bridgeunit.BridgeUnit;
import bridgeunit.Host;

import org.junit.Test;

/** Boot, link tracking, charging auto-start. */
public class BootAndChargingTest extends BridgeTestBase {

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so idling it delivers the broadcast before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void acl(String action, String address) {
        // The device extra is built from the default adapter, as the ACL broadcasts carry it.
        broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
    }

    private void battery(int status) {
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /** The client stores the target, then leaves; the service it bound goes. */
    private void storeTargetAndLeave() throws Exception {
        client.call(14, "Meter", "com.example.meter", "com.example.meter.Main");
        Host.shutdown();
    }

    @Test
    public void bootStartsTheMonitorWhichWatchesBluetoothAndBattery() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The monitor must be the next service started after setup cleared the list.
        assertEquals(ObBridgeEventMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        boolean acl = false;
        boolean battery = false;
        // One receiver must filter both ACL actions and one the battery change; a single receiver
        // may cover all three.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            acl |= wrapper.getIntentFilter().hasAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                    && wrapper.getIntentFilter().hasAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            battery |= wrapper.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED);
        }
        assertTrue(acl);
        assertTrue(battery);
    }

    @Test
    public void aclBroadcastsKeepTheLinkedAddressesWithoutDuplicates() {
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:AA:AA:AA:AA:01");
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:AA:AA:AA:AA:02");
        // A second connect for the first address adds nothing, so two addresses remain.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:AA:AA:AA:AA:01");
        assertEquals(2, monitor.connectedDevices.size());
        // Disconnecting drops only that address.
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, "AA:AA:AA:AA:AA:01");
        assertFalse(monitor.isAclConnected("AA:AA:AA:AA:AA:01"));
        assertTrue(monitor.isAclConnected("AA:AA:AA:AA:AA:02"));
        assertEquals(1, monitor.connectedDevices.size());
    }

    @Test
    public void connectWaitsWhileTheBridgeHoldsAnOldLink() throws Exception {
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, ADDRESS);
        // With the bridge's own address still linked, the connect call sends nothing for 1.5 s and
        // the state stays 1.
        client.call(2);
        Thread.sleep(1500);
        assertTrue(BridgeUnit.received.isEmpty());
        assertEquals(1, client.callInt(40));
        // Once that link drops, the waiting connect goes on and reaches state 2 within 10 s.
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, ADDRESS);
        assertTrue(events.await(1, 2, 10000));
    }

    @Test
    public void chargingWithATargetStartsItsActivityOnceConnected() throws Exception {
        storeTargetAndLeave();
        // Charging with a stored target raises the monitor's state to 1 at once but starts no
        // service yet.
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(1, monitor.connectionState);
        assertNull(shadowOf(app).getNextStartedService());
        // After three seconds of main-looper time the communication service is started.
        // Robolectric only records the start, so Host.startCommunication runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ObBridgeCommunicationService.class.getName(), start.getComponent().getClassName());
        Host.startCommunication(start);
        Intent activity = null;
        // The activity is started from another thread, so it is polled every 10 ms for up to 10 s.
        for (int i = 0; i < 1000 && activity == null; i++) {
            Thread.sleep(10);
            activity = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(activity);
        assertEquals("com.example.meter.Main", activity.getComponent().getClassName());
        assertEquals(1, activity.getIntExtra("KeyLaunchType", 0));
    }

    @Test
    public void chargingReconnectsABoundIdleServiceWithItsLaunchedFlagSet() throws Exception {
        client.call(14, "Meter", "com.example.meter", "com.example.meter.Main");
        client.call(30);
        // The service from setup is still bound, so charging reconnects it to state 2 and records
        // no new service start.
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(events.await(1, 2, 10000));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void chargingWithNoTargetStartsNothing() throws Exception {
        // With no target stored, charging has nothing to start, even after the 3 s delay.
        Host.shutdown();
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, monitor.connectionState);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        // connectedUntil stays 0 after unplugging, because no window was opened.
        assertEquals(0, monitor.connectedUntil);
    }

    @Test
    public void unpluggingClosesTheWindow() throws Exception {
        storeTargetAndLeave();
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        // Charging opens a window, so connectedUntil lies in the future.
        assertTrue(monitor.connectedUntil > System.currentTimeMillis());
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(0, monitor.connectedUntil);
        // Even with serviceState forced to 2, the closed window keeps isCommunicationReady false.
        monitor.serviceState = 2;
        assertFalse(monitor.isCommunicationReady());
    }
}
