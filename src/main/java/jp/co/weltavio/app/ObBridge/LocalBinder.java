/*
 * Binder handed to clients in the same process, giving them the monitor service instance it holds.
 */
package jp.co.weltavio.app.ObBridge;

import android.os.Binder;

public final class LocalBinder extends Binder {
    final ObBridgeEventMonitorService service;

    public LocalBinder(ObBridgeEventMonitorService svc) {
        this.service = svc;
    }
}
