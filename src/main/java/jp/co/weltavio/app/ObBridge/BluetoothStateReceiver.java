/*
 * Listens for Bluetooth link broadcasts and battery changes and updates shared fields on the
 * monitor service. When charging begins, it opens a 180 s window in connectedUntil and, if an
 * auto-start target is stored, starts communication. That start runs after a 3 s delay when the
 * monitor is idle, or through a direct reconnect when the communication service is idle but its
 * launched flag is above zero. When charging stops without reaching full, the window is cleared.
 */
package jp.co.weltavio.app.ObBridge;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;

/**
 * Keeps monitor.connectedDevices as ACL-connected addresses without duplicates, and tracks the
 * battery status in batteryStatus.
 */
final class BluetoothStateReceiver extends BroadcastReceiver {
    final ObBridgeEventMonitorService monitor;

    BluetoothStateReceiver(ObBridgeEventMonitorService mon) {
        this.monitor = mon;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The list is searched by address string, and the address is added only when absent.
        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                String deviceAddress = device.getAddress();
                boolean alreadyConnected = false;
                for (int i = 0; i < this.monitor.connectedDevices.size(); i++) {
                    if (deviceAddress.equals(this.monitor.connectedDevices.get(i))) {
                        alreadyConnected = true;
                        break;
                    }
                }
                if (!alreadyConnected) {
                    this.monitor.connectedDevices.add(deviceAddress);
                }
                return;
            }
        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                String deviceAddress = device.getAddress();
                for (int i = 0; i < this.monitor.connectedDevices.size(); i++) {
                    if (deviceAddress.equals(this.monitor.connectedDevices.get(i))) {
                        // Only the first match is removed; because adds skip duplicates, there is
                        // at most one.
                        this.monitor.connectedDevices.remove(i);
                        return;
                    }
                }
                return;
            }
        } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // Defaults to 0 when the extra is missing.
            int chargeState = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            // Acts only on the transition into charging, because batteryStatus still holds the
            // previous status.
            if (chargeState == BatteryManager.BATTERY_STATUS_CHARGING
                    && this.monitor.batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING) {
                this.monitor.connectedUntil = System.currentTimeMillis() + 180000L;
                if (this.monitor.connectionState == 0) {
                    PrefStore prefs = new PrefStore(context);
                    // PrefStore returns an empty string when no target is stored, so an empty
                    // package or class name counts as no target.
                    if (prefs.getAutoStartPackageName() == null || prefs.getAutoStartClassName() == null || prefs.getAutoStartPackageName().length() == 0 || prefs.getAutoStartClassName().length() == 0) {
                        this.monitor.batteryStatus = chargeState;
                        return;
                    }
                    ObBridgeEventMonitorService.setConnectingState(this.monitor);
                    // The Handler binds to the looper of the thread running onReceive;
                    // DelayedStartTask runs there 3 s later.
                    new Handler().postDelayed(new DelayedStartTask(this), 3000L);
                } else if (ObBridgeCommunicationService.getInstance() != null && ObBridgeCommunicationService.getInstance().getConnectionState() == 0 && ObBridgeCommunicationService.getInstance().getLaunchedFlag() > 0) {
                    PrefStore prefs = new PrefStore(context);
                    if (prefs.getAutoStartPackageName() != null && prefs.getAutoStartClassName() != null && prefs.getAutoStartPackageName().length() != 0 && prefs.getAutoStartClassName().length() != 0) {
                        ObBridgeCommunicationService.getInstance().connect();
                    }
                }
            } else if ((chargeState != BatteryManager.BATTERY_STATUS_FULL
                    || this.monitor.batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING)
                    && chargeState != BatteryManager.BATTERY_STATUS_CHARGING
                    && this.monitor.batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                this.monitor.connectedUntil = 0;
            }
            // Updated last, so the checks above compare against the previous status; the return
            // for a missing target updates it first.
            this.monitor.batteryStatus = chargeState;
        } else if (action.equals("ActionObBridgeAlarmExpired")) {
            if (this.monitor.connectionState == 0) {
            }
        }
    }
}
