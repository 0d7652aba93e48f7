package jp.co.weltavio.app.ObBridge;

import java.util.TimerTask;

/**
 * 接続直後のステートを確認し、必要であればプロトコルの確定を行うタイマータスク。
 */
final class StartupCheckTask extends TimerTask
{
    final ObBridgeManager owner;
    
    StartupCheckTask( ObBridgeManager owner )
    {
        this.owner = owner;
    }

    // タイマーのタイムアウトの処理
    @Override
    public final void run()
    {
        // Runs once on the timer thread. If the manager is still in WAITING, SET_PROTOCOL or
        // STATUSREQ, it sends SetProtocol and stops the timer. Otherwise it does nothing.
        if (owner.getCommandState() == ObBridgeManager.STATE_WAITING
                || owner.getCommandState() == ObBridgeManager.STATE_SET_PROTOCOL
                || owner.getCommandState() == ObBridgeManager.STATE_STATUSREQ)
        {
            owner.detectProtocol();
            owner.timer.cancel();
        }
    }
    
    
}
