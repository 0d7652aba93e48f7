/*
 * Starts the event monitor service on every broadcast it receives; the intent's action is never
 * checked.
 */
package jp.co.weltavio.app.ObBridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ObBridgeBootReceiver extends BroadcastReceiver {
    private boolean booted = false;

    @Override
	public void onReceive(Context context, Intent intent) {

        context.startService(
                new Intent(context,ObBridgeEventMonitorService.class)
        );
	}
}
