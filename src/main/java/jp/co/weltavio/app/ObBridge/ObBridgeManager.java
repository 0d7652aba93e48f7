/*
 * Drives a command exchange with a unit over a Bluetooth serial link. Each send method builds a
 * command string with Jni.createSendMessage from a command number and an argument, writes it
 * through the BluetoothCommThread started in the constructor, and records in commandState which
 * command went last. Failures go to the service as notifyError followed by setState, mostly with
 * 0. Two ResponseTimer objects time replies and are stopped before each timed send and on
 * disconnect. After connecting, startHandshake runs first, and its StartupCheckTask calls
 * detectProtocol later if the state still shows an early handshake step.
 */
package jp.co.weltavio.app.ObBridge;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.UUID;

import jp.co.weltavio.app.ObBridge.common.Jni;
import jp.co.weltavio.app.ObBridge.common.ResponseTimer;

public final class ObBridgeManager
{

    // -------------------------------------------------------------
    // [定数] OBBridgeManager で利用する定数
    // -------------------------------------------------------------
    // Serial サービスのUUID
    static final UUID sppUuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    // ObBridgeManagerの現在のステート
    static final int STATE_IDLE			=   0;		// 何もしてない
    static final int STATE_WAITING		=   1;		// 接続直後のコマンドを送信した
    static final int STATE_SET_PROTOCOL	=   2;		// TimeStamp を送信した
    static final int STATE_GET_STATUS	=   3;		// SetProtocol を送信した
    static final int STATE_REQUEST		=   4;		// Request を送信した
    static final int STATE_START_SESSION=   5;		// StartSession を送信した
    static final int STATE_STOP_SESSION	=   6;		// StopSession を送信した
    static final int STATE_SEND_FILTER	=   7;		// SendFilter または Release を送信した
    static final int STATE_SET_PROTOCOL2=   8;		// RAWCAN の SetProtocol を送信した
    static final int STATE_ACTIVATE		=   9;		// Activate を送信した
    static final int STATE_CONFIG		=  11;		// Config, Disable, Pause, Abort を送信した
    static final int STATE_IDLIST		=  12;		// IDList, Reset, Enable を送信した
    static final int STATE_STATUSREQ	=  16;		// StatusRequest を送信した
    static final int STATE_FINISH		=  17;		// Finish を送信した
    
    // -------------------------------------------------------------
    // [フィールド] OBBridgeManager で利用するフィールド
    // -------------------------------------------------------------
    // サービス
    final ObBridgeCommunicationService service;

    // 通信スレッド・応答タイマー
    private BluetoothCommThread thread;
    /**
     * Built with 30000 in the constructor. Only detectProtocol starts it, after SetProtocol is
     * sent.
     */
    public ResponseTimer responseTimer = null;
    /**
     * Built with 5000. sendAndStartAck starts it for Request, StartSession, StopSession and
     * Activate.
     */
    public ResponseTimer ackTimer = null;
    /**
     * Holds one of the STATE_ values. Several send methods read it to refuse or allow a send, and
     * isBusyState and StartupCheckTask read it to decide what happens next.
     */
    int commandState = STATE_IDLE;

    // プロトコルイベントのリスナー
    ObBridgeProtocolHandler listener;

    // Bluetooth接続状態かどうか
    boolean connected = false;

    // 送信したプロトコルの番号
    private int protocol = -1;

    // 接続直後の確認タイマー
    Timer timer = null;

    /**
     * コンストラクタ。応答タイマーを作成し、通信スレッドを起動する。
     *
     * @param service
     */
    public ObBridgeManager(final ObBridgeCommunicationService service) {
        this.service = service;
        commandState = STATE_IDLE;
        responseTimer = new ResponseTimer(this.service, this,
                30000);
        ackTimer = new ResponseTimer(this.service, this,
                5000);

        // 送信側のスレッドを起動しておく
        thread = new BluetoothCommThread(this);
        // The thread starts here, so every manager owns a running thread until stopCommandThread
        // ends it.
        thread.start();
    }

    /**
     * コマンドステートを初期状態に戻す。
     */
    static void resetCommandState(ObBridgeManager manager) {
        // Only changes commandState. Unlike disconnect, it leaves the timers, the service state
        // and the socket alone.
        manager.commandState = STATE_IDLE;
    }

    /**
     * 接続直後のコマンドを送信し、確認タイマーを開始する。
     */
    static void startHandshake(ObBridgeManager manager) {
        // Command 6 with an empty argument opens the exchange. A failed send is reported, but the
        // check timer and the WAITING state are still set up below.
        int ret = manager.sendCommand(Jni.createSendMessage(6, ""));
        if (ret != 0) {
            manager.service.notifyError(ret);
            manager.service.setState(0);
        }

        // A daemon Timer does not keep the process alive by itself. After 3000 ms,
        // StartupCheckTask calls detectProtocol and cancels this timer if the state is still
        // WAITING, SET_PROTOCOL or STATUSREQ.
        manager.timer = new Timer(true);
        manager.timer.schedule(new StartupCheckTask(manager), 3000L);

        // The task runs 3000 ms after scheduling, so it sees WAITING unless some other call has
        // changed the state in the meantime.
        manager.setCommandState(STATE_WAITING);
    }

    /**
     * 通信スレッドを停止する。
     */
    public final void stopCommandThread() {
        // terminate asks the thread to stop, and join blocks the caller until it has. Afterwards
        // thread is null, so requestConnect reports -401 and isIdle throws.
        if (thread != null) {
            thread.terminate();
            try {
                thread.join();
            } catch (InterruptedException ex) {
                // An interrupt during the wait is only logged, and thread is still cleared even
                // though the thread may not have finished.
                ex.printStackTrace();
            }

            thread = null;
        }
    }

    /**
     * <b>commandState</b>（現在のコマンドの状態）をセットする。
     *
     * @param state セットする値。
     */
    public final void setCommandState(int state) {
        commandState = state;
    }

    /**
     * 接続先のアドレスを通信スレッドに渡し、接続を要求する。
     *
     * @param address 接続先のアドレス
     */
    public final void requestConnect(final String address)
    {
        // A null thread means stopCommandThread already ran. The code -401 is the same one
        // sendCommand returns from its connection check.
        if (thread == null) {
            service.notifyError(-401);
            service.setState(0);

        } else {
            // ユニットのアドレスを保持
            thread.setDeviceAddress(address);

            // Bluetooth接続処理を非同期に呼び出す
            thread.requestConnect();
        }
    }

    /**
     * <b>ObBridgeProtocolHandler</b> をセットする。 OBBridgeManagerから
     * イベントをトリガーしたい場合に利用する。
     *
     * @param listener セットする <b>ObBridgeProtocolHandler</b>。
     */
    public final void setListener(ObBridgeProtocolHandler listener) {
        this.listener = listener;
    }

    /**
     * IDList を送信する。
     */
    public final void sendIdList(final int[] enableList) {

        if (commandState == STATE_IDLIST)
            return;

        StringBuffer buffer = new StringBuffer();

        // Each id becomes four lowercase hex digits, zero padded, joined by commas: {26, 300}
        // gives "001a,012c". A negative id prints all eight hex digits, and a null array throws
        // here, before the try.
        for (int i = 0; i < enableList.length; i++) {
            buffer.append(String.format("%04x", enableList[i]));
            if (i != (enableList.length - 1))
                // 最終以外はカンマ挟み込み
                buffer.append(",");
        }

        // The try covers building and sending, so an exception there is only logged and
        // commandState keeps its old value.
        try {
            // メッセージを取得
            String command = Jni.createSendMessage(
                    12, buffer.toString());
            // 送信
            int ret = sendCommand(command);

            if (ret != 0) {
                service.notifyError(ret);
                service.setState(0);
            }

            // The state moves to IDLIST even when the send failed, so the guard above refuses
            // repeat calls until something else changes the state.
            setCommandState(STATE_IDLIST);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Request を送信する
     *
     * @param request
     *            REQUEST コマンドの引数。
     */
    public final void sendRequest(final String request) {

        // Commandステートを変更する
        setCommandState(STATE_REQUEST);

        // The state was set before building and sending, unlike sendConfig, so it is already
        // REQUEST during the write whether the send succeeds or not.
        String command = Jni.createSendMessage(
                1, request);
        // The flag is turned on for Request, StartSession and Activate, and off only for
        // StopSession.
        ackTimer.setNotifyOnTimeout(true);
        int ret = sendAndStartAck(command);
        if (ret != 0)
        {
            service.notifyError(ret);
            service.setState(0);
        }
    }

    /**
     * 通信スレッドの状態を返す。
     *
     * @return 通信スレッドの判定結果。
     */
    public final boolean isIdle() {
        // Throws NullPointerException after stopCommandThread, because thread is then null.
        return thread.isIdle();
    }

    /**
     * Config を送信する。
     *
     * @param param
     */
    public final void sendConfig(final String param)
    {
        if (commandState == STATE_IDLIST)
            return;

        String command = Jni.createSendMessage(9,
                param);

        int ret = sendCommand(command);
        if (ret != 0) {
            service.notifyError(ret);
            service.setState(0);
        }
        // The state becomes CONFIG even if the send failed.
        setCommandState(STATE_CONFIG);
    }


    /**
     * 接続状態かどうか調べるためのメソッド。
     *
     * @return 接続していれば true、していなければ false
     */
    public final boolean isConnected()
    {
        return connected;
    }

    /**
     * 最後に送信したプロトコルの番号を返す。
     *
     * @return
     */
    public final int getProtocol()
    {
        // Stays -1 until detectProtocol sends a protocol in online mode. Offline mode leaves it
        // unchanged.
        return protocol;
    }

    /**
     * SendFilter命令を実行する。
     */
    public final void sendFilter(String arg)
    {
        // There is no state guard here. The argument goes unchanged to command 18, and the state
        // is set afterwards whatever the result; Release uses the same state.
        String command = Jni.createSendMessage(
                18, arg);
        int ret = sendCommand(command);
        if (ret != 0)
        {
            service.notifyError(ret);
            service.setState(0);
        }
        setCommandState(STATE_SEND_FILTER);
    }

    /**
     * メッセージを送信する。 Bluetooth通信スレッドを回して書き込みを行う。
     *
     * @param message
     *            送信メッセージ
     * @return 処理結果の状態。 0:正常, 0以外:エラーコード
     */
    public final int sendCommand(final String message) {
        int ret = 0;

        // The connection check is tested first, so even an empty message returns -401 while the
        // service reports state 0 with the device connected. Otherwise an empty message gives
        // -500, and a null message throws on length().
        if (service.getConnectionState() == 0 && service.isDeviceConnected()) {
            ret = -401;
        } else if (message.length() <= 0) {
            ret = -500;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(message);
            // Every command ends with a carriage return, so "AB" is written as "AB\r". getBytes
            // uses the platform default charset.
            sb.append("\r");

            String command = sb.toString();

            // バイト配列化
            byte[] buf = command.getBytes();

            BluetoothCommThread commThread;
            // thread is copied under the manager's lock into a local, so the null check and the
            // write use the same reference. When it is null nothing is written, yet 0 is still
            // returned.
            synchronized (this) {
                commThread = thread;
            }

            // 送信を行う
            if (commThread != null)
                commThread.write(buf);
        }

        return ret;
    }

    /**
     * Bluetooth接続を切断する。
     */
    public final void disconnect() {
        // The order is: state to IDLE, both reply timers stopped, the startup Timer cancelled,
        // service state 0, and the socket closed last. The thread is not terminated here, unlike
        // in stopCommandThread.
        setCommandState(STATE_IDLE);

        cancelAcks();

        if (timer != null)
        {
            timer.cancel();
        }

        // Bluetooth の接続ステートを更新
        service.setState(0);

        if (thread != null)
            thread.cancelSocket();
    }


    /**
     * TimeStampを送信する。
     */
    public final void sendTimestamp() {
        // Local time as 17 digits, year through milliseconds. A new SimpleDateFormat is built on
        // each call because the class is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String nowTime = sdf.format(Calendar.getInstance().getTime());

        String command = Jni.createSendMessage(7, nowTime);

        int ret = sendCommand(command);
        if (ret != 0) {
            service.notifyError(ret);
            service.setState(0);
        }

        setCommandState(STATE_SET_PROTOCOL);
    }


    /**
     * StatusRequest を送信する。
     */
    public final void sendStatusRequest() {
        // Command 20 with an empty argument, with no state guard and no timer.
        String command = Jni.createSendMessage(20, "");

        int ret = sendCommand(command);
        if (ret != 0) {
            service.notifyError(ret);
            service.setState(0);
        }

        setCommandState(STATE_STATUSREQ);
    }

    /**
     * SetProtocol を送信して、Protocolの確定を行う
     *
     * オフラインモードの場合はこの命令を送らない。
     */
    public final void detectProtocol()
    {
        // OffLineMode の場合はこの動作をしないでステートを変更する。
        if (service.isOfflineMode())
        {
            // Offline mode sends nothing and leaves protocol and commandState as they were; only
            // the service state becomes 2.
            service.setState(2);
        } else
        {
            // プロトコルの設定
            protocol = service.getProtocol();
            // Numbers the switch does not list, such as 20 to 23, negatives or anything above 24,
            // keep this default label.
            String protocolName = "未設定";
            switch (protocol)
            {
                case 0 :
                {
                    protocolName = "TOYOTA1";
                    break;
                }
                case 1 :
                {
                    protocolName = "TOYOTA2";
                    break;
                }
                case 2 :
                {
                    protocolName = "GTR";
                    break;
                }
                case 3 :
                {
                    protocolName = "NISSAN2";
                    break;
                }
                case 4 :
                {
                    protocolName = "NISSAN3";
                    break;
                }
                case 5 :
                {
                    protocolName = "MAZDA1";
                    break;
                }
                case 6 :
                {
                    protocolName = "HONDA1";
                    break;
                }
                case 7 :
                {
                    protocolName = "HONDA2";
                    break;
                }
                case 8 :
                {
                    protocolName = "MITSUBISHI1";
                    break;
                }
                case 9 :
                    protocolName = "MITSUBISHI2";
                    break;
                case 10 :
                {
                    protocolName = "MITSUBISHI3";
                    break;
                }
                case 11 :
                {
                    protocolName = "SUBARU1";
                    break;
                }
                case 12 :
                {
                    protocolName = "SUZUKI1";
                    break;
                }
                case 13 :
                {
                    protocolName = "SUZUKI2";
                    break;
                }
                case 14 :
                {
                    protocolName = "DAIHATSU1";
                    break;
                }
                case 15 :
                {
                    protocolName = "DAIHATSU2";
                    break;
                }
                case 16 :
                {
                    protocolName = "ISOCAN";
                    break;
                }
                case 17 :
                {
                    protocolName = "BMW1";
                    break;
                }
                case 18 :
                {
                    protocolName = "BMW2";
                    break;
                }
                case 19 :
                {
                    protocolName = "RAWCAN";
                    break;
                }
                case 24 :
                {
                    protocolName = "SUBARU2";
                    break;
                }
            }

            String message = "[送信]　PROTOCOL：" + protocolName;


            // コマンドステートを変更する
            if (protocol == 19) {
                // Only protocol 19 gets SET_PROTOCOL2, and every other number, including unlisted
                // ones, gets GET_STATUS. Both are set before the send.
                setCommandState(STATE_SET_PROTOCOL2);
            } else {
                setCommandState(STATE_GET_STATUS);
            }

            // コマンド生成と送信
            String command = Jni.createSendMessage(
                    0,
                    String.format("%02d", protocol));

            // The number is sent as at least two decimal digits: 5 becomes "05", and 19 stays
            // "19".
            int ret = sendCommand(command);

            // Both timers are stopped after the send, then only the 30000 response timer restarts,
            // and only on success. The ack timer is not used for SetProtocol.
            cancelAcks();

            if (ret == 0)
            {
                if (responseTimer != null)
                {
                    responseTimer.startTimer(command);
                }
            }

            if (ret != 0)
            {
                service.notifyError(ret);
                service.setState(0);
            }
        }
    }

    /**
     * StartSession を送信する
     */
    public final void startSession()
    {
        // Commandステートを変更する
        setCommandState(STATE_START_SESSION);

        // Same pattern as sendRequest: the state is set first, then the timed send runs with
        // timeout notification on.
        String command = Jni.createSendMessage(
                2, "");

        ackTimer.setNotifyOnTimeout(true);

        int ret = sendAndStartAck(command);
        if (ret != 0)
        {
            service.notifyError(ret);
            service.setState(0);
        }
    }

    /**
     * StopSession を送信する
     */
    public final void stopSession() {
        // Commandステートを変更する
        setCommandState(STATE_STOP_SESSION);

        String command = Jni.createSendMessage(
                3, "");

        // StopSession is the only timed command that turns timeout notification off.
        ackTimer.setNotifyOnTimeout(false);

        int ret = sendAndStartAck(command);
        // A failed send goes to the listener and drops the link, instead of calling notifyError.
        // setListener must have been called before, or this throws NullPointerException.
        if (ret != 0) {
            // StopSession の送信に失敗した場合はリスナーに通知して切断する
            listener.onCommunicationError();

            disconnect();
        }
    }

    /**
     * KeepAlive を送信する
     */
    public final void sendKeepAlive() {
        String command = Jni.createSendMessage(
                4, "");

        // The result is ignored and commandState is left as it is, so keep-alives can go out in
        // any state.
        sendCommand(command);
    }

    /**
     * Activate を送信する。
     */
    public final void sendActivate() {

        // Commandステートを変更する
        setCommandState(STATE_ACTIVATE);

        String command = Jni.createSendMessage(
                5, "");

        ackTimer.setNotifyOnTimeout(true);

        int ret = sendAndStartAck(command);
        if (ret != 0) {
            service.notifyError(ret);
            // A failed Activate sets service state 1, not the 0 used by the other send methods.
            service.setState(1);
        }
    }

    /**
     * Release を送信する。
     */
    public final void sendReleaseControl() {

        int ret = sendCommand(Jni.createSendMessage(19, ""));

        if (ret != 0) {
            service.notifyError(ret);
            service.setState(0);
        }

        // No guard here, and the state is set to SEND_FILTER just as in sendFilter.
        setCommandState(STATE_SEND_FILTER);
    }

    /**
     * Reset を送信する
     */
    public final void sendReset() {

        // Reset and Enable move to IDLIST, and Disable and Pause move to CONFIG. All four are
        // refused while the state is IDLIST.
        if (commandState == STATE_IDLIST)
            return;

        int ret = sendCommand(Jni.createSendMessage(
                10, ""));
        if (ret != 0) {
            service.notifyError(ret);
            service.setState(0);
        }

        setCommandState(STATE_IDLIST);
    }

    /**
     * Enable を送信する
     */
    public final void sendEnable() {

        if (commandState == STATE_IDLIST)
            return;

        int ret = sendCommand(Jni.createSendMessage(
                11, ""));
        if (ret != 0) {
            service.notifyError(ret);
            service.setState(0);
        }

        setCommandState(STATE_IDLIST);
    }

    /**
     * Disable を送信する
     */
    public final void sendDisable() {

        if (commandState == STATE_IDLIST)
            return;

        int ret = sendCommand(Jni.createSendMessage(
                14, ""));
        if (ret != 0) {
            service.notifyError(ret);
            service.setState(0);
        }

        setCommandState(STATE_CONFIG);
    }

    /**
     * Pause を送信する
     */
    public final void sendPause() {

        if (commandState == STATE_IDLIST)
            return;

        int ret = sendCommand(Jni.createSendMessage(
                15, ""));
        if (ret != 0) {
            service.notifyError(ret);
            service.setState(0);
        }

        setCommandState(STATE_CONFIG);
    }

    /**
     * Abort を送信
     */
    public final void sendAbort()
    {
        // Of the commands that set CONFIG, only Abort has no IDLIST guard, so it can move the
        // state out of IDLIST.
        int ret = sendCommand(Jni.createSendMessage(
                16, ""));
        if (ret != 0) {
            service.notifyError(ret);
            service.setState(0);
        }

        setCommandState(STATE_CONFIG);
    }

    /**
     * Finish を送信する
     */
    public final void sendFinish() {

        // Finish goes out only from IDLIST, and from any other state the call does nothing.
        if (commandState != STATE_IDLIST)
            return;

        int ret = sendCommand(Jni.createSendMessage(
                13, ""));
        if (ret != 0) {
            service.notifyError(ret);
            service.setState(0);
        }

        setCommandState(STATE_FINISH);
    }

    /**
     * OffReset を送信する
     */
    public final void sendOffReset()
    {
        // The result is ignored and commandState is unchanged, as with KeepAlive.
        sendCommand(Jni.createSendMessage(
                17, ""));
    }

    /**
     * Resume を送信する
     */
    public final void sendResume()
    {
        // Resume, like OffReset, leaves commandState unchanged and does not report errors.
        sendCommand(Jni.createSendMessage(
                8, ""));
    }

    /**
     * 読み込みに失敗した時の後始末。ソケットは通信スレッドが閉じる。
     */
    public final void handleConnectionLost() {
        // Follows the same first steps as disconnect, but sets no service state and does not touch
        // the socket.
        setCommandState(STATE_IDLE);

        cancelAcks();

        if (timer != null)
        {
            timer.cancel();
        }
    }

    /**
     * 応答タイマーを停止する。
     */
    public final void cancelAcks() {

        if (responseTimer != null) {

            responseTimer.cancelAck();
        }
        if (ackTimer != null) {

            ackTimer.cancelAck();
        }
    }

    /**
     * コマンドのステートを取得する。 このコマンドステートはManagerのステートを表す。
     *
     * @return 現在のコマンドステートの値。
     */
    public final int getCommandState(){
        return commandState;
    }

    /**
     * 現在のステートがビジー状態かを判定して返す。
     *
     * @return ビジー状態の場合は true
     */
    public final boolean isBusyState() {
        // True for WAITING, SET_PROTOCOL, GET_STATUS, REQUEST, START_SESSION, STOP_SESSION,
        // SET_PROTOCOL2, ACTIVATE and STATUSREQ. False for IDLE, SEND_FILTER, CONFIG, IDLIST,
        // FINISH and any other value.
        boolean bRet = false;

        if (commandState == STATE_WAITING) {
            bRet = true;
        } else if (commandState == STATE_SET_PROTOCOL) {
            // [送信]　TimeStamp
            bRet = true;
        } else if (commandState == STATE_GET_STATUS) {
            // [送信]　SetProtocol
            bRet = true;
        } else if (commandState == STATE_REQUEST) {
            // [送信]　Request
            bRet = true;
        } else if (commandState == STATE_START_SESSION) {
            // [送信]　StartSession
            bRet = true;
        } else if (commandState == STATE_START_SESSION) {
            // [送信]　StartSession
            bRet = true;
        } else if (commandState == STATE_STOP_SESSION) {
            // [送信]　StopSession
            bRet = true;
        } else if (commandState == STATE_SET_PROTOCOL2) {
            // [送信]　SetProtocol (RAWCAN)
            bRet = true;
        } else if (commandState == STATE_ACTIVATE) {
            // [送信]　Activate
            bRet = true;
        } else if (commandState == STATE_STATUSREQ) {
            // [送信]　StatusRequest
            bRet = true;
        }

        return bRet;
    }

    /**
     * コマンドを送信して、成功した場合は ACK タイマーを開始する。
     */
    private int sendAndStartAck(final String command)
    {
        // The send comes first, then both timers are stopped so no earlier wait is left running.
        // The ack timer starts for this command only when the send returned 0, so after a failure
        // both timers stay stopped.
        int ret = sendCommand(command);

        cancelAcks();

        if (ret == 0)
        {
            if (ackTimer != null)
                ackTimer.startTimer(command);
        }
        return ret;
    }


}
