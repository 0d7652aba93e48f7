/*
 * STAND-IN for the Android host's part, which Robolectric only records: it delivers BOOT_COMPLETED,
 * creates the services that were asked to start, turns Bluetooth on and binds
 * ObBridgeCommunicationService as a client app does. Used by the start and by the tests.
 */
package bridgeunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import jp.co.weltavio.app.ObBridge.ObBridgeCommunicationService;
import jp.co.weltavio.app.ObBridge.ObBridgeEventMonitorService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public final class Host {
    private static ServiceController<ObBridgeCommunicationService> communication;

    private Host() {
    }

    /** The boot broadcast reaches the manifest's receiver; the monitor it starts is created. */
    public static ObBridgeEventMonitorService boot(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records start requests, so the first recorded one is created and
        // started here with flags 0 and start id 1, where Android would do this itself.
        return Robolectric.buildService(ObBridgeEventMonitorService.class, started).create().startCommand(0, 1).get();
    }

    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Creates the communication service as the host does for a start request. */
    public static ObBridgeCommunicationService startCommunication(Intent intent) {
        communication = Robolectric.buildService(ObBridgeCommunicationService.class, intent).create();
        return communication.startCommand(0, 1).get();
    }

    /** Binds the communication service as a client app does and returns the IObBridge binder. */
    public static IBinder bind(Application app) {
        Intent intent = new Intent(app, ObBridgeCommunicationService.class);
        // A fresh service is built for each bind, whereas Android binds to an instance that is
        // already started; the binder from its onBind goes straight to the connection.
        communication = Robolectric.buildService(ObBridgeCommunicationService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ObBridgeCommunicationService.class), communication.get().onBind(intent));
        AtomicReference<IBinder> bound = new AtomicReference<>();
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound.set(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bound.set(null);
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return bound.get();
    }

    /** Destroys the communication service, which closes the link and ends its thread. */
    public static void shutdown() {
        if (communication != null) {
            communication.destroy();
            communication = null;
        }
    }
}
