/*
 * Runs a background loop that, on request, opens an RFCOMM serial link to one Bluetooth device,
 * feeds every received chunk to the owning manager's listener, and handles the end of the link.
 * Other threads call setDeviceAddress and then requestConnect, and the loop polls that flag every
 * 100 ms. Connection state lives in the owner's service: it is set to 1 at the start of an
 * attempt, set to 0 after a failure, and reading continues while it is 1, 2 or 3. Disconnect times
 * saved through the service enforce a 6 s gap before a new attempt and a wait of up to 30 s for an
 * earlier link to drop. cancelSocket and terminate let other threads close the link or end the
 * loop.
 */
package jp.co.weltavio.app.ObBridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class BluetoothCommThread extends Thread {
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Cleared by terminate or when the launched flag is zero after a link ends; it is checked only
     * between attempts, so clearing it does not interrupt an attempt already running.
     */
    private volatile boolean running = true;
    /**
     * Cleared at the start of each attempt, so a request made during an attempt is seen on the
     * next outer pass and starts another attempt after the current one finishes.
     */
    private volatile boolean connectRequested = false;
    /**
     * True from construction until an attempt starts, and true again as soon as the attempt ends,
     * whatever the outcome.
     */
    private volatile boolean idle = false;
    private BluetoothSocket socket;
    private String deviceAddress;
    /**
     * Set to 6 s after the start of each connect call; a failed connect sleeps until this time, so
     * every failed attempt takes at least 6 s.
     */
    private long connectDeadline = 0;
    final ObBridgeManager owner;

    public BluetoothCommThread(ObBridgeManager manager) {
        this.owner = manager;
        this.running = true;
        this.connectRequested = false;
        this.idle = true;
        // Backdating the disconnect time by 6000 ms makes the 6 s reconnect gap computed in run
        // already elapsed for the very first attempt.
        manager.service.saveDisconnectTime(System.currentTimeMillis() - 6000L);
    }

    public final void requestConnect() {
        this.connectRequested = true;
    }

    public final void setDeviceAddress(String addr) {
        this.deviceAddress = addr;
    }

    /**
     * Writes and flushes to the stream captured when the link was opened; I/O errors are dropped,
     * so callers get no failure signal.
     */
    public final void write(byte[] data) {
        try {
            this.outputStream.write(data);
            this.outputStream.flush();
        } catch (IOException e) {
        }
    }

    public final void terminate() {
        this.running = false;
    }

    public final boolean isIdle() {
        return this.idle;
    }

    /**
     * Clears the owner's connected flag first, then closes the socket under the lock. The
     * disconnect time is saved only when a socket existed, which starts the next 6 s reconnect
     * gap. Closing the socket makes a blocked connect or read in run throw IOException, which is
     * how that thread leaves a live link.
     */
    public final void cancelSocket() {
        this.owner.connected = false;
        synchronized (this) {
            if (this.socket != null) {
                this.owner.service.saveDisconnectTime(System.currentTimeMillis());
                try {
                    this.socket.close();
                    this.socket = null;
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public final void run() {
        mainLoop:
        while (this.running) {
            if (this.connectRequested) {
                this.connectRequested = false;
                this.idle = false;
                setName("BluetoothCommunication");
                this.owner.listener.reset();
                ObBridgeManager.resetCommandState(this.owner);
                this.owner.service.setState(1);
                long startTime = System.currentTimeMillis();
                // Deadline for waiting on a device that still reports a link: with the last
                // disconnect at T, the wait lasts until T+30000 ms, after which the attempt goes
                // ahead anyway.
                long waitTimeout = this.owner.service.getDisconnectTime() + 30000L;
                while (true) {
                    attempt: {
                        // wait while the device still holds a previous link
                        if (this.owner.service.isDeviceConnected()) {
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Inside the 30 s window, polling repeats every 500 ms only while the
                            // state stays 1; any other state abandons the attempt without an error
                            // and goes to the idle handling below.
                            if (waitTimeout >= System.currentTimeMillis()) {
                                if (this.owner.service.getConnectionState() == 1) {
                                    continue;
                                }
                                break attempt;
                            }
                        }
                        long disconnectTime = this.owner.service.getDisconnectTime();
                        long currentTime = System.currentTimeMillis();
                        long reconnectWaitTimeout;
                        // Example: a disconnect at T seen at T+2000 ms waits until T+6000 ms. A
                        // disconnect time in the future is treated as no wait.
                        if (disconnectTime < currentTime) {
                            reconnectWaitTimeout = disconnectTime + 6000L;
                        } else {
                            reconnectWaitTimeout = currentTime;
                        }
                        // Repeats in 500 ms steps until the gap has passed, and stops early if the
                        // state leaves 1.
                        do {
                            if (currentTime >= reconnectWaitTimeout) {
                                // Ensures this thread has a Looper before it calls the Bluetooth
                                // adapter.
                                if (Looper.myLooper() == null) {
                                    Looper.prepare();
                                }
                                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                                if (defaultAdapter == null) {
                                    this.owner.service.notifyError(-401);
                                    this.owner.service.setState(0);
                                    // Every setup failure reports -401, sets state 0 and breaks
                                    // out of the do loop to the idle handling.
                                    break;
                                }
                                int sdkVersion;
                                try {
                                    // Build.VERSION.SDK is the string form of the API level; if it
                                    // does not parse, the integer SDK_INT is used instead.
                                    sdkVersion = Integer.parseInt(Build.VERSION.SDK);
                                } catch (NumberFormatException e) {
                                    sdkVersion = Build.VERSION.SDK_INT;
                                }
                                BluetoothDevice remoteDevice = defaultAdapter.getRemoteDevice(this.deviceAddress);
                                BluetoothSocket newSocket;
                                try {
                                    // insecure RFCOMM sockets are used from API level 15 on
                                    newSocket = sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                                            ? remoteDevice.createInsecureRfcommSocketToServiceRecord(ObBridgeManager.sppUuid)
                                            : remoteDevice.createRfcommSocketToServiceRecord(ObBridgeManager.sppUuid);
                                } catch (IOException e) {
                                    this.owner.service.notifyError(-401);
                                    this.owner.service.setState(0);
                                    break;
                                }
                                this.socket = newSocket;
                                // Discovery is cancelled before connecting, because a running scan
                                // slows RFCOMM connection setup.
                                defaultAdapter.cancelDiscovery();
                                try {
                                    if (this.socket == null) {
                                        this.owner.service.notifyError(-401);
                                        this.owner.service.setState(0);
                                        break;
                                    }
                                    this.connectDeadline = System.currentTimeMillis() + 6000L;
                                    this.socket.connect();
                                } catch (IOException e) {
                                    long now = System.currentTimeMillis();
                                    if (now < this.connectDeadline) {
                                        try {
                                            Thread.sleep(this.connectDeadline - now);
                                        } catch (InterruptedException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    // If the state changed while this thread slept, the attempt is
                                    // abandoned with error -401.
                                    if (this.owner.service.getConnectionState() != 1) {
                                        this.owner.service.notifyError(-401);
                                        this.owner.service.setState(0);
                                        break;
                                    }
                                    if (System.currentTimeMillis() > 8000L) {
                                        this.owner.service.notifyError(-401);
                                        this.owner.service.setState(0);
                                        cancelSocket();
                                        break;
                                    }
                                    this.owner.service.saveDisconnectTime(System.currentTimeMillis());
                                }
                                InputStream in;
                                OutputStream out;
                                try {
                                    in = this.socket.getInputStream();
                                    out = this.socket.getOutputStream();
                                } catch (IOException e) {
                                    this.owner.service.notifyError(-401);
                                    this.owner.service.setState(0);
                                    cancelSocket();
                                    break;
                                } catch (Exception e) {
                                    // Any other exception leaves the attempt without reporting an
                                    // error or changing the state.
                                    break;
                                }
                                this.inputStream = in;
                                this.outputStream = out;
                                // The connected flag is set only after both streams are stored;
                                // cancelSocket clears it.
                                this.owner.connected = true;
                                try {
                                    sleep(100L);
                                } catch (InterruptedException e) {
                                }
                                ObBridgeManager.startHandshake(this.owner);
                                // One buffer is reused for every read, so the listener must
                                // consume the bytes passed to receive before the next read
                                // overwrites them.
                                byte[] buffer = new byte[4096];
                                int state = this.owner.service.getConnectionState();
                                // The state is re-read only after a read returns, so a blocked
                                // read ends only when data arrives or the socket is closed.
                                while (state == 1 || state == 2 || state == 3) {
                                    try {
                                        int read = this.inputStream.read(buffer);
                                        if (read <= 0) {
                                            continue;
                                        }
                                        ObBridgeCommunicationService.updateLastConnectTime(this.owner.service);
                                        this.owner.listener.receive(buffer, read);
                                    } catch (IOException e) {
                                        this.owner.listener.stop();
                                        this.owner.listener.clear();
                                        // If the state has already left 1 to 3, the failure is
                                        // taken as a deliberate close and nothing is reported.
                                        int currentState = this.owner.service.getConnectionState();
                                        if (currentState != 1 && currentState != 2 && currentState != 3) {
                                            break;
                                        }
                                        this.owner.handleConnectionLost();
                                        this.owner.service.notifyError(-401);
                                        this.owner.service.setState(0);
                                        cancelSocket();
                                        break;
                                    }
                                    state = this.owner.service.getConnectionState();
                                }
                                break;
                            }
                            currentTime = System.currentTimeMillis();
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } while (this.owner.service.getConnectionState() == 1);
                    }
                    this.idle = true;
                    // After any attempt ends, the loop reconnects at once when the monitor is
                    // ready, the adapter is on and the launched flag is zero. It does this by
                    // setting the request flag and going back through the 100 ms outer poll.
                    if (ObBridgeEventMonitorService.getInstance().isCommunicationReady() && BluetoothAdapter.getDefaultAdapter().isEnabled()
                            && this.owner.service.getLaunchedFlag() == 0) {
                        this.connectRequested = true;
                        break;
                    }
                    // With the launched flag at zero and no automatic reconnect, the service stops
                    // communication and the thread ends. Otherwise, with a nonzero flag, the
                    // thread stays idle until the next requestConnect.
                    if (this.owner.service.getLaunchedFlag() == 0) {
                        this.owner.service.stopCommunication();
                        this.running = false;
                        continue mainLoop;
                    }
                    break;
                }
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
