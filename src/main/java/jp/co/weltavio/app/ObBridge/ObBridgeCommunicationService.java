/*
 * Runs the link to the paired device. onCreate builds the driver (ObBridgeManager) and the handler
 * (ObBridgeProtocolHandler) that listens to it, starts a one-second IdleTimeoutTask timer, and
 * makes sure the event monitor service is running. Clients bind through ServiceBridge and register
 * IObBridgeLib callbacks. Every state change, mode, error, progress step or fuel sample reaches
 * them through notifyBridgeEvent as a (type, value) pair. The connection moves through state 0
 * disconnected, 1 connecting, 2 connected and 3 disconnecting, and reaching 2 may launch the
 * configured auto-start activity. Settings and offline-record parameters live in the private
 * "PrefObBridge" preferences, which are read both directly and through PrefStore.
 */
package jp.co.weltavio.app.ObBridge;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.Timer;

import jp.co.weltavio.app.ObBridge.data.ObBridgeEvData;
import jp.co.weltavio.app.ObBridge.data.ObBridgeOfflineDataList;
import jp.co.weltavio.app.ObBridge.data.ObBridgeOfflineInfo;

public class ObBridgeCommunicationService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not alive.
     */
    private static ObBridgeCommunicationService instance = null;

    /**
     * Connection state: 0 disconnected, 1 connecting, 2 connected, 3 disconnecting, matching the
     * labels in setState. Change it through setState so that callbacks hear about it.
     */
    int state = 0;

    PrefStore prefStore = null;
    ObBridgeManager protocolDriver = null;
    ObBridgeProtocolHandler dataManager = null;

    /**
     * Stamped with the wall-clock time on bind and on every entry into state 2.
     */
    long lastConnectTime = 0;

    /**
     * Timer that runs IdleTimeoutTask every second; onDestroy cancels it, while clearPollTimer
     * only drops the reference.
     */
    Timer pollTimer = null;

    /**
     * Label of the last state passed to setState, compared there to detect a real transition.
     */
    private String stateLabel = "切断";

    /**
     * setState launches the auto-start activity only while this is 0; onCreate and onUnbind reset
     * it to 0.
     */
    int launchedFlag = 0;

    private String lastMessage = "";

    /**
     * True after connectOffline and false after connect; isOfflineMode reports it.
     */
    private boolean offlineRequested = false;

    /**
     * Latest distance, speed and fuel readings; connect sets all three to -1 before each attempt,
     * while connectOffline leaves them as they are.
     */
    private int distanceValue = 0;
    private int speedValue = 0;
    private int fuelValue = 0;

    /**
     * Clients receiving reportStatus calls; notifyBridgeEvent iterates them while holding the
     * list's own lock.
     */
    RemoteCallbackList<IObBridgeLib> callbacks = new RemoteCallbackList<IObBridgeLib>();
    private IObBridgeStub binder = new ServiceBridge(
            this);

    /**
     * デバイスのMACアドレスを返却
     */
    final String getDeviceMacAddress() {
        // Returns an empty string when no address has been saved.
        return prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE).getString(
                "PrefKeyDeviceMacAddressName", "");
    }

    /**
     * インスタンスを返却
     */
    public static ObBridgeCommunicationService getInstance() {
        return instance;
    }

    /**
     * 切断処理（接続済みなら切断中へ移行して切断を要求）
     */
    static void disconnect(ObBridgeCommunicationService service) {
        // Only a connected link is stopped gracefully: the state moves to 3 and the driver sends
        // StopSession. In states 0, 1 and 3 the handler is reset and the link is dropped at once.
        if (service.state == 2) {
            service.setState(3);
            service.protocolDriver.stopSession();
        } else {
            service.dataManager.reset();
            service.protocolDriver.disconnect();
        }
        service.setLastMessage("");
    }

    /**
     * 接続を即時に切断（StopSession を送らない）
     */
    static void resetConnection(ObBridgeCommunicationService service) {
        // Same teardown as the non-connected branch of disconnect, but it runs in any state and
        // leaves lastMessage as it is.
        service.dataManager.reset();
        service.protocolDriver.disconnect();
    }

    /**
     * storeStringSetting で保存した文字列を消去
     */
    static void clearStringSetting(ObBridgeCommunicationService service, String key) {
        // Writes an empty string through the same PrefStore call that storeStringSetting uses.
        service.prefStore.putOfflineFileNameForApp(key, "");
    }

    static void setProtocol(ObBridgeCommunicationService service, int protocol) {
        if (service.state == 2) {
            service.getProtocol();
        }
        // commit writes synchronously, so the new protocol is stored before this returns; the same
        // holds for the other setters here.
        SharedPreferences.Editor editor = service.prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE).edit();
        editor.putInt("PrefKeyProtocol", protocol);
        editor.commit();
    }

    static void setDeviceMacAddress(ObBridgeCommunicationService service, String address) {
        if (service.state == 2) {
            service.getDeviceMacAddress().equals(address);
        }
        SharedPreferences.Editor editor = service.prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE).edit();
        editor.putString("PrefKeyDeviceMacAddressName", address);
        editor.commit();
    }

    static int getParamValue(ObBridgeCommunicationService service, int key) {
        return service.dataManager.getDataValue(key);
    }

    static String getLastDeviceName(ObBridgeCommunicationService service) {
        return service.dataManager.getAnalyzeResult();
    }

    static void setMask2(ObBridgeCommunicationService service, String mask) {
        SharedPreferences.Editor editor = service.prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE).edit();
        editor.putString("PrefKeyMask2", mask);
        editor.commit();
    }

    static void setMask(ObBridgeCommunicationService service, int mask) {
        if (service.state == 2) {
            service.getMask();
        }
        SharedPreferences.Editor editor = service.prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE).edit();
        editor.putInt("PrefKeyMask", mask);
        editor.commit();
    }

    static void updateLastConnectTime(ObBridgeCommunicationService service) {
        service.lastConnectTime = System.currentTimeMillis();
    }

    static ObBridgeEvData getEventData(ObBridgeCommunicationService service) {
        return service.dataManager.getAnalyzeData();
    }

    static void clearPollTimer(ObBridgeCommunicationService service) {
        // Only drops the reference; the Timer is not cancelled here, so any task still scheduled
        // keeps running.
        service.pollTimer = null;
    }

    /**
     * バインド時に呼び出されます。
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A bind refreshes the connection time stamp, just as entering state 2 does.
        lastConnectTime = System.currentTimeMillis();
        return binder;
    }

    /**
     * サービス起動時の処理
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Published first, so getInstance returns this service from here on.
        instance = this;

        // Event監視サービス起動チェック
        if (ObBridgeEventMonitorService.getInstance() == null) {
            // 未起動の場合は、Event監視サービスを起動
            Intent i = new Intent(this,
                    ObBridgeEventMonitorService.class);
            startService(i);
        } else {
            // 起動済みの場合は、接続状態を設定
            ObBridgeEventMonitorService.getInstance()
                    .setConnectedState();
        }

        // プリファレンス取り扱いクラス作成
        prefStore = new PrefStore(this.getApplicationContext());

        // driver作成
        protocolDriver = new ObBridgeManager(this);
        // The handler wraps the driver and then becomes the driver's listener, so driver events
        // flow to it. Both must exist before the timer below starts.
        dataManager = new ObBridgeProtocolHandler(
                this, protocolDriver);
        protocolDriver.setListener(dataManager);

        // 起動フラグ初期化
        launchedFlag = 0;
        // 定期タイマーが活動中なら停止
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        // 1秒間隔で定期処理を実行
        pollTimer = new Timer(true);
        // The first run is immediate (delay 0), then it repeats every 1000 ms. The timer was
        // created as a daemon, so its thread does not keep the process alive.
        pollTimer.schedule(new IdleTimeoutTask(this), 0, 1000);

    }

    /**
     * サービス終了時の処理
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // 定期タイマーが活動中なら停止
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        // Teardown order: pending acknowledgements are cancelled, the handler is reset, the link
        // is dropped, the command thread is stopped, and then the monitor's connection state is
        // cleared.
        protocolDriver.cancelAcks();

        // ステート更新
        dataManager.reset();

        protocolDriver.disconnect();

        protocolDriver.stopCommandThread();

        // Event監視サービスの接続状態を更新
        ObBridgeEventMonitorService.getInstance().reset();

        // 自己参照を削除
        instance = null;

    }

    /**
     * サービス起動時の処理
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Each start command triggers a connect attempt; connect does nothing while the state is 1
        // or 3.
        connect();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After the teardown, the service stops itself. Returning true makes the system call
        // onRebind instead of onBind for a later bind.
        super.onUnbind(intent);

        // ステート更新
        dataManager.reset();

        protocolDriver.disconnect();

        protocolDriver.stopCommandThread();

        // サービスを終了
        stopSelf();

        // 起動フラグ初期化
        launchedFlag = 0;

        return true;
    }

    public final int getConnectionState() {
        return state;
    }

    /**
     * 接続
     */
    public final void connect() {

        // 非同期接続フラグをオフ
        offlineRequested = false;

        // ステータス初期化
        distanceValue = -1;
        speedValue = -1;
        fuelValue = -1;

        // Every failure path reports -401 and forces state 0, so clients always see an attempt
        // end.
        if (protocolDriver == null) {
            // 例外エラー発生を通知
            notifyError(-401);
            setState(0);
            return;
        }
        // A new attempt starts only from state 0. In state 2, connect replays the stored mode and
        // state 2 to the callbacks, which can also run the auto-start launch again.
        if (state == 0) {
            try {
                // Blocks the calling thread, polling every 500 ms until the driver reports idle;
                // the wait has no time limit.
                while (!protocolDriver.isIdle()) {
                    // ドライバの準備完了を待機(同期)
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A driver cleared during the wait ends the attempt; the NullPointerException
                    // catch covers a driver that turns null between checks.
                    if (protocolDriver == null) {
                        // 例外エラー発生を通知
                        notifyError(-401);
                        setState(0);
                        return;
                    }
                }
            } catch (NullPointerException e1) {
                // 例外エラー発生を通知
                notifyError(-401);
                setState(0);
                return;
            }

            // 接続中に移行
            setState(1);
            if (binder == null) {
                // 例外エラー発生を通知
                notifyError(-401);
                setState(0);
                return;
            }
            String address = "";
            try {
                // デバイスを取得
                address = binder.getDeviceAddress();
            } catch (RemoteException e) {
                e.printStackTrace();
                // 例外エラー発生を通知
                notifyError(-401);
                setState(0);
                return;
            }
            // An empty address counts as a failure and is never passed to requestConnect.
            if ("".equals(address)) {
                // 例外エラー発生を通知
                notifyError(-401);
                setState(0);
                return;
            }
            // 接続
            protocolDriver.requestConnect(address);
        } else if (state == 2) {
            // 既に接続済みの場合は状態通知
            setMode(pendingMode);
            // 接続したことを通知
            setState(2);
        }
    }

    public final boolean isDeviceConnected() {
        // If the lookup throws RemoteException, device stays empty and the ACL check below
        // compares that empty string.
        String device = "";
        try {
            // デバイスを取得
            device = binder.getDeviceAddress();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ObBridgeEventMonitorService.getInstance().isAclConnected(device);
    }

    public final void stopCommunication() {
        // Stops this service by intent; onDestroy then does the teardown.
        stopService(new Intent(this, ObBridgeCommunicationService.class));
    }

    public final void sendMeasurement(int code, int seconds) {
        // Sends the code as 4 decimal digits and the milliseconds as 8 hex digits: code 12 with 5
        // seconds gives "0012,00001388". Past 2147483 seconds the int product wraps and prints as
        // two's-complement hex.
        protocolDriver.sendFilter(String.format("%04d,%08x", code, seconds * 1000));
    }

    public final void sendRecord(int category, int event, int distance, int type,
                                 int[] mask, int value) {
        // The mask is stored and read back as text, and the formatted record is saved to
        // preferences. sendTimestamp receives no arguments. Example: 1, 20, 300, 4, mask text M,
        // 255 gives "01,0020,0300,0004,M,000000ff".
        prefStore.setOfflineDataMask(mask);
        String maskText = prefStore.getOfflineDataMask();
        prefStore.setOfflineParam(String.format("%02d,%04d,%04d,%04d,%s,%08x", category, event, distance,
                type, maskText, value));
        protocolDriver.sendTimestamp();
    }

    public final void sendBackupRecord(int category, int event, int distance, int type,
                                       int[] mask, int value) {
        // Same steps and format as sendRecord.
        prefStore.setOfflineDataMask(mask);
        String maskText = prefStore.getOfflineDataMask();
        prefStore.setOfflineParam(String.format("%02d,%04d,%04d,%04d,%s,%08x", category, event, distance,
                type, maskText, value));
        protocolDriver.sendTimestamp();
    }

    public final void applyEnableMask(int[] mask) {
        protocolDriver.sendIdList(mask);
    }

    public final void saveDisconnectTime(long time) {
        SharedPreferences.Editor editor = prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE).edit();
        editor.putLong("PrefKeyDisconnectTimeName", time);
        editor.commit();
    }

    public final long getDisconnectTime() {
        // Falls back to the current time when nothing was saved, so an unsaved value reads as now.
        return prefStore.context.getSharedPreferences("PrefObBridge", Context.MODE_PRIVATE)
                .getLong("PrefKeyDisconnectTimeName", System.currentTimeMillis());
    }

    public final int getLaunchedFlag() {
        return launchedFlag;
    }

    public final void startDriver() {
        protocolDriver.sendAbort();
    }

    public final void pauseDriver() {
        protocolDriver.sendOffReset();
    }

    public final void resumeDriver() {
        protocolDriver.sendResume();
    }

    private ObBridgeOfflineInfo offlineInfo = null;
    private ObBridgeOfflineDataList offlineDataList = null;

    /**
     * ログ送信に必要なデータを初期化します。
     */
    protected final void initOfflineData() {
        // New containers replace any earlier log data before the driver is told to reset.
        offlineInfo = new ObBridgeOfflineInfo();
        offlineDataList = new ObBridgeOfflineDataList();
        // リセット指令を送信
        protocolDriver.sendReset();
    }

    /**
     * ログ送信用のデータを破棄します。
     */
    public final void clearOfflineData() {
        // Until initOfflineData runs again, getOfflineInfo and getOfflineDataList return null.
        offlineInfo = null;
        offlineDataList = null;
    }

    /**
     * 非同期通信を行うための準備を行います。
     */
    public final void connectOffline() {
        // 非同期接続のフラグを有効化
        offlineRequested = true;
        // Same sequence as connect, except that it sets the offline flag and leaves the distance,
        // speed and fuel values untouched.
        if (protocolDriver == null) {
            // 例外エラー発生を通知
            notifyError(-401);
            setState(0);
            return;
        }
        if (state == 0) {
            try {
                while (!protocolDriver.isIdle()) {
                    // ドライバの準備完了を待機(同期)
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (protocolDriver == null) {
                        // 例外エラー発生を通知
                        notifyError(-401);
                        setState(0);
                        return;
                    }
                }
            } catch (NullPointerException e1) {
                // 例外エラー発生を通知
                notifyError(-401);
                setState(0);
                return;
            }
            // 接続中に移行
            setState(1);
            if (binder == null) {
                // 例外エラー発生を通知
                notifyError(-401);
                setState(0);
                return;
            }
            String address = "";
            try {
                // デバイスを取得
                address = binder.getDeviceAddress();
            } catch (RemoteException e) {
                e.printStackTrace();
                // 例外エラー発生を通知
                notifyError(-401);
                setState(0);
                return;
            }
            if ("".equals(address)) {
                // 例外エラー発生を通知
                notifyError(-401);
                setState(0);
                return;
            }
            // 接続
            protocolDriver.requestConnect(address);
        } else if (state == 2) {
            // 既に接続済みの場合は状態通知
            setMode(pendingMode);
            // 接続したことを通知
            setState(2);
        }
    }

    public final boolean isOfflineMode() {
        return offlineRequested;
    }

    public final void stopProtocol() {
        protocolDriver.stopSession();
    }

    public final void releaseDriver() {
        protocolDriver.sendDisable();
    }

    public final void flushDriver() {
        protocolDriver.sendPause();
    }

    public final void resetDriver() {
        protocolDriver.sendReleaseControl();
    }

    public final ObBridgeOfflineInfo getOfflineInfo() {
        return offlineInfo;
    }

    public final ObBridgeOfflineDataList getOfflineDataList() {
        return offlineDataList;
    }

    public final int getProtocol() {
        // Defaults to 0 when no protocol has been saved.
        return prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE).getInt("PrefKeyProtocol",
                0);
    }

    public final String getMask2() {
        return prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE).getString("PrefKeyMask2",
                "0000FFFFFFFFFFFF");
    }

    public final int getMask() {
        // The default of -1 has every bit set.
        return prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE).getInt("PrefKeyMask",
                -1);
    }

    public final int[] getEnableMask() {

        // Expects a 16-hex-digit string; a shorter one throws when substring is called.
        int idList[] = new int[2];
        String enable = prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE).getString(
                "PrefKeyEnable", "0000000000000000");
        for (int n = 0; n < idList.length; n++) {
            // n=0 parses characters 8 to 16 and n=1 parses characters 0 to 8, so the low word
            // comes first. Parsing as long lets "FFFFFFFF" (4294967295) narrow to -1 instead of
            // failing.
            idList[n] = (int) Long.parseLong(enable
                            .substring((1 - n) * 8, (1 - (n - 1)) * 8), 16);
        }

        if (protocolDriver.getProtocol() == 6) {
            // For driver protocol 6, bit 15 (0x8000) of the low word is always cleared: 0xFFFFFFFF
            // becomes 0xFFFF7FFF.
            idList[0] &= 0xFFFF7FFF;
        }

        return idList;
    }

    public final String getAutoStartPackageName() {
        return prefStore.getAutoStartPackageName();
    }

    public final String getAutoStartClassName() {
        return prefStore.getAutoStartClassName();
    }

    public final String getAutoStartAppName() {
        return prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE).getString(
                "PrefKeyAutoStartAppName", "");
    }

    public final void storeIntSetting(String key, int value) {
        prefStore.putIntSetting(key, value);
    }

    public final void storeStringSetting(String key, String value) {
        prefStore.putOfflineFileNameForApp(key, value);
    }

    public final int getIntSetting(String key) {

        // Each known key has its own default, and any other key returns -1 without reading
        // preferences.
        int rc = -1;
        SharedPreferences prefs = prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE);
        if (key.equals("PrefKeySpeedCorrect")) {
            rc = prefs.getInt(
                    key,
                    100);
        } else if (key.equals("PrefKeyFuelCorrect")) {
            rc = prefs.getInt(
                    key,
                    1000);
        } else if (key.equals("PrefKeyOfflineReqDistance")) {
            rc = prefs.getInt(
                    key,
                    0);
        } else if (key.equals("PrefKeyOfflineDistance")) {
            rc = prefs.getInt(
                    key,
                    -1);
        } else if (key.equals("PrefOblinkInfoProtocol")) {
            rc = prefs.getInt(
                    key,
                    -1);
        } else if (key.equals("PrefOblinkInfoInterval")) {
            rc = prefs.getInt(
                    key,
                    -1);
        } else if (key.equals("PrefOblinkInfoMileage")) {
            rc = prefs.getInt(
                    key,
                    0);
        }
        return rc;
    }

    public final void setSpeedValue(int data) {
        speedValue = data;
    }

    public final int getSpeedValue() {
        return speedValue;
    }

    public final void setDistanceValue(int data) {
        distanceValue = data;
    }

    public final int getDistanceValue() {
        return distanceValue;
    }

    public final int getFuelValue() {
        return fuelValue;
    }

    public final void setFuelValue(int data) {
        fuelValue = data;
    }

    public final void setLastMessage(String message) {
        this.lastMessage = message;
    }

    public final String getLastMessage() {
        return lastMessage;
    }

    public final void saveAutoStartTarget(String appName, String packageName,
                             String className) {

        // 更新処理
        SharedPreferences prefs = prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("PrefKeyAutoStartAppName", appName);
        editor.putString("PrefKeyAutoStartPackageName", packageName);
        editor.putString("PrefKeyAutoStartClassName", className);
        editor.commit();

    }

    public final void saveOfflineSendFlag(String key, boolean flag) {

        // 設定取得
        SharedPreferences prefs = prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE);

        // Only this key is written; any other key is silently ignored.
        if (key.equals("PrefKeyOfflineSendReq")) {
            // 更新処理
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, flag);
            editor.commit();
        }
    }

    public final String getStringSetting(String key) {

        // Unknown keys return an empty string; the data-mask default matches getMask2's.
        String result = "";

        SharedPreferences prefs = prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE);
        if (key.equals("PrefOfflineFileNameForApp")) {
            result = prefs.getString(key, "");
        } else if (key.equals("PrefOfflineDataMask")) {
            result = prefs.getString(key, "0000FFFFFFFFFFFF");
        }

        return result;
    }

    public final boolean getBooleanSetting(String key) {

        // Only one key is recognised; every other key returns false.
        boolean result = false;

        SharedPreferences prefs = prefStore.context.getSharedPreferences(
                "PrefObBridge", Context.MODE_PRIVATE);
        if (key.equals("PrefKeyOfflineSendReq")) {
            result = prefs.getBoolean(key, false);
        }

        return result;
    }

    public final void notifyDisconnected() {
        // Event type 4 carries no value.
        notifyBridgeEvent(4, 0);
    }

    public final void setMode(int mode) {
        // The mode is stored before event type 2 is sent, so connect can replay it later.
        this.pendingMode = mode;
        notifyBridgeEvent(2, mode);
    }

    private int pendingMode = 0;

    public final int getPendingMode() {
        return pendingMode;
    }

    public final void setState(int state) {
        this.state = state;

        String stateLabel = "";

        switch (state) {
            case 0:
                stateLabel = "切断";
                break;
            case 1:
                stateLabel = "接続中";
                break;
            case 2:
                stateLabel = "接続";
                // Entering state 2 stamps the connection time even if the state was already 2.
                lastConnectTime = System.currentTimeMillis();
                break;
            case 3:
                stateLabel = "切断中";
                break;
            default:
                stateLabel = "";
                break;
        }

        // The label changes only on a real transition. Event type 1 is sent afterwards on every
        // call, including repeats of the same state.
        if (!stateLabel.equals(this.stateLabel)) {
            String transition = "[状態]\u3000" + this.stateLabel + "→" + stateLabel;
            this.stateLabel = stateLabel;
        }

        // 登録済みコールバックへ状態を通知
        notifyBridgeEvent(1, state);

        // 接続完了時、条件を満たせば自動起動対象のActivityを起動
        if (state == 2
                && ObBridgeEventMonitorService.getInstance()
                .isCommunicationReady()) {
            // Launches only on state 2, when the monitor reports readiness (which needs both
            // auto-start names set) and launchedFlag is 0.
            if (launchedFlag == 0) {
                Intent i = new Intent();
                i.setClassName(prefStore.getAutoStartPackageName(), prefStore
                        .getAutoStartClassName());
                i.putExtra("KeyLaunchType",
                        1);
                // A service context can start an activity only in a new task, so this flag is
                // required.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }

    }

    public final void notifyFuelSample() {
        // Event type 8 carries the last fuel value, which is -1 until setFuelValue runs after a
        // connect.
        notifyBridgeEvent(8, fuelValue);
    }

    public final void notifyError(int errorType) {
        String errorLabel = "";
        // Known codes get a label; any other code gets an empty label but is still forwarded.
        switch (errorType) {
            case -401:
                errorLabel = "BT接続失敗";
                break;
            case -405:
                errorLabel = "プロトコル不正";
                break;
            case -406:
                errorLabel = "パラメータ不正";
                break;
            case -407:
                errorLabel = "コマンド不正";
                break;
            case -408:
                errorLabel = "状態不正";
                break;
            case -409:
                errorLabel = "応答タイムアウト";
                break;
            case -500:
                errorLabel = "データID不正";
                break;
            default:
                errorLabel = "";
                break;
        }

        String message = "[エラー]\u3000アプリへ" + errorLabel + "エラーを通知";

        // Clients receive only the numeric code, as event type 3.
        notifyBridgeEvent(3, errorType);
    }

    /**
     * Types sent here: 1 state, 2 mode, 3 error, 4 disconnected, 6 progress, 8 fuel.
     */
    public final void notifyBridgeEvent(int type, int param) {
        // beginBroadcast and finishBroadcast must pair and cannot nest, so concurrent callers are
        // serialised on the list.
        synchronized(callbacks) {
            if (callbacks != null) {
                final int N = callbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {

                        IObBridgeLib callback = callbacks.getBroadcastItem(i);

                        callback.reportStatus(type, param);

                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }
    }

    public final void notifyProgress(int param) {
        // Event type 6.
        notifyBridgeEvent(6, param);
    }

}
