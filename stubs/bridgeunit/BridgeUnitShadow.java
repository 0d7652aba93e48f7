/*
 * STAND-IN hook for the bridge unit: a Robolectric shadow of BluetoothDevice that lets the real
 * createInsecureRfcommSocketToServiceRecord make the socket, then hands it to BridgeUnit, which
 * answers the app on it. Use it with @Config(shadows = BridgeUnitShadow.class).
 */
package bridgeunit;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(BluetoothDevice.class)
public class BridgeUnitShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = reflector(DeviceReflector.class, device).createInsecureRfcommSocketToServiceRecord(uuid);
        // Unlike the real method, which only makes an unconnected socket, each socket here also
        // gets a unit thread, which quits unless the socket is connected within ten seconds.
        BridgeUnit.attach(socket);
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
