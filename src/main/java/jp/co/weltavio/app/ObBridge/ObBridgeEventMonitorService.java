/*
 * Watches system broadcasts for Bluetooth adapter state, ACL connects and disconnects, and battery
 * changes through a BluetoothStateReceiver registered in onCreate. It holds the shared state the
 * communication service reads: that service calls setConnectedState and reset, and asks
 * isCommunicationReady before auto-launching an activity. The singleton is published in onCreate
 * and cleared in onDestroy.
 */
package jp.co.weltavio.app.ObBridge;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ObBridgeEventMonitorService extends Service {
	private static ObBridgeEventMonitorService instance = null;
	private IntentFilter eventFilter;
	private PrefStore prefStore;

	// 各種状態
	int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
	/**
	 * Readiness lasts only until this time in milliseconds; 0 means it has expired.
	 */
	long connectedUntil = 0;
	/**
	 * Values written here: 0 cleared, 1 connecting, 2 connected.
	 */
	int connectionState = 0;
	int serviceState = 0;

	// 接続状態のデバイス
	ArrayList<String> connectedDevices = new ArrayList<String>();

	public static ObBridgeEventMonitorService getInstance() {
		return instance;
	}

	private final BroadcastReceiver eventReceiver = new BluetoothStateReceiver(
			this);

	/**
	 * Bluetooth有効時は通信サービスを起動し、無効時は接続状態を初期化します。
	 */
	static void startCommunicationIfEnabled(ObBridgeEventMonitorService service, Context context) {
		try {
			// getDefaultAdapter returns null on hardware without Bluetooth; the resulting
			// exception is caught and handled like a disabled adapter.
			if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				// Marks that the communication service was started from here, which
				// isCommunicationReady requires.
				service.serviceState = 2;
				context.startService(new Intent(context, ObBridgeCommunicationService.class));
			} else {
				service.connectionState = 0;
				service.connectedUntil = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			service.connectionState = 0;
			service.connectedUntil = 0;
		}
	}

	static void setConnectingState(ObBridgeEventMonitorService service) {
		service.connectionState = 1;
	}

	public final boolean isAclConnected(String device) {

		// Linear scan with an exact string match of the address against the recorded devices.
		for (String connected : connectedDevices) {
			if (device.equals(connected)) {
				return true;
			}
		}

		return false;
	}

	public final void setConnectedState() {
		connectionState = 2;
	}

	/**
	 * リセットします。
	 */
	public final void reset() {
		serviceState = 0;
		connectionState = 0;
		connectedUntil = 0;
	}

	public final boolean isCommunicationReady() {

		// All conditions must hold: the service was started here, the time window hasn't passed,
		// and both auto-start names are non-empty.
		if (serviceState == 2
				&& System.currentTimeMillis() <= connectedUntil
				&& prefStore.getAutoStartPackageName() != null
				&& prefStore.getAutoStartClassName() != null
				&& prefStore.getAutoStartPackageName().length() != 0
				&& prefStore.getAutoStartClassName().length() != 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 通信包括サービス用プリファレンス
		prefStore = new PrefStore(this);

		// ブロードキャストイベント用インテントフィルター設定
		eventFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Bluetoothの接続通知を監視
		eventFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		// Bluetoothの切断通知を監視
		eventFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// 電池残量の通知を監視
		eventFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ブロードキャストレシーバ登録
		registerReceiver(eventReceiver, eventFilter);

		// アラーム用の設定
		Intent intent = new Intent(this, ObBridgeEventMonitorService.class);
		intent.setAction("ActionObBridgeAlarmExpired");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.add(Calendar.MINUTE, 1);
		getSystemService(ALARM_SERVICE);

		// 自己のインスタンスを作成
		instance = this;

		// 起動中のサービスを確認
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Matches the communication service's class name among up to 100 running services,
		// catching one that is already running when this monitor starts.
		List<ActivityManager.RunningServiceInfo> runningServices = manager
				.getRunningServices(100);

		if (runningServices != null) {
			// 起動済みサービスからOblink通信部を発見した場合は、接続状態に変更
			for (ActivityManager.RunningServiceInfo service : runningServices) {
				if ("jp.co.weltavio.app.ObBridge.ObBridgeCommunicationService"
						.equals(service.service.getClassName())) {
					connectionState = 2;
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Mirrors the registration in onCreate; without it the system reports a leaked receiver.
		unregisterReceiver(eventReceiver);
		instance = null;
	}

}
