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
        // Runs once on the timer thread. If the manager is still in WAITING (1), SET_PROTOCOL (2)
        // or STATUSREQ (16), it sends SetProtocol and stops the timer. Otherwise it does nothing.
        if (owner.getCommandState() == 1 || owner.getCommandState() == 2
                || owner.getCommandState() == 16)
        {
            owner.detectProtocol();
            owner.timer.cancel();
        }
    }
    
    
}
