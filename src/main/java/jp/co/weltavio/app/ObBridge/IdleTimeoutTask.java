/*
 * Timer task that acts only in state 2: it sends a keep-alive when the driver is connected, and
 * tears everything down and stops the service once no data has arrived for more than 10 s.
 */
package jp.co.weltavio.app.ObBridge;

import java.util.TimerTask;

final class IdleTimeoutTask extends TimerTask {
    final ObBridgeCommunicationService service;

    IdleTimeoutTask(ObBridgeCommunicationService svc) {
        this.service = svc;
    }

    @Override
    public final void run() {
        if (this.service.state == 2) {
            if (this.service.protocolDriver.isConnected()) {
                this.service.protocolDriver.sendKeepAlive();
            }
            // lastConnectTime is refreshed on every received chunk through updateLastConnectTime;
            // cancelling the timer first stops further runs during teardown.
            if (System.currentTimeMillis() - this.service.lastConnectTime > 10000L) {
                this.service.pollTimer.cancel();
                ObBridgeCommunicationService.clearPollTimer(this.service);
                this.service.protocolDriver.stopSession();
                this.service.dataManager.clear();
                this.service.protocolDriver.disconnect();
                this.service.protocolDriver.stopCommandThread();
                this.service.stopSelf();
            }
        }
    }
}
