/*
 * Runs 3 s after charging starts and asks the monitor service to start communication, passing the
 * monitor as both arguments.
 */
package jp.co.weltavio.app.ObBridge;

final class DelayedStartTask implements Runnable {
    final BluetoothStateReceiver receiver;

    DelayedStartTask(BluetoothStateReceiver rcv) {
        this.receiver = rcv;
    }

    @Override
    public final void run() {
        ObBridgeEventMonitorService.startCommunicationIfEnabled(this.receiver.monitor, this.receiver.monitor);
    }
}
