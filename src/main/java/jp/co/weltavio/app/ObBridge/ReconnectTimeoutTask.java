package jp.co.weltavio.app.ObBridge;

import java.util.TimerTask;

/**
 * Acts only if the state is still 2 when it fires. -405 is reported only when no reply is pending,
 * and the state is then set to 3 before the session stops.
 */
final class ReconnectTimeoutTask extends TimerTask {
    final ObBridgeProtocolHandler controller;

    ReconnectTimeoutTask(ObBridgeProtocolHandler ctrl) {
        this.controller = ctrl;
    }

    @Override
    public final void run() {
        ObBridgeCommunicationService service = this.controller.service;
        if (service.getConnectionState() == 2) {
            if (!this.controller.replyPending) {
                this.controller.service.notifyError(-405);
            }
            this.controller.service.setState(3);
            this.controller.state.stopSession();
        }
    }
}
