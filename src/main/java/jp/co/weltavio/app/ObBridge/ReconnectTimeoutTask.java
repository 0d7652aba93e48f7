/*
 * Timer task that, if the service is still in state 2 when it fires, reports -405 unless a reply
 * is pending, then moves to state 3 and stops the manager's session.
 */
package jp.co.weltavio.app.ObBridge;

import java.util.TimerTask;

final class ReconnectTimeoutTask extends TimerTask {
    final ObBridgeProtocolHandler handler;

    ReconnectTimeoutTask(ObBridgeProtocolHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        ObBridgeCommunicationService service = this.handler.service;
        if (service.getConnectionState() == 2) {
            if (!this.handler.replyPending) {
                service.notifyError(-405);
            }
            service.setState(3);
            this.handler.manager.stopSession();
        }
    }
}
