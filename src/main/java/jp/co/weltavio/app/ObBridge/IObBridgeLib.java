/*
 * Callback contract for reporting a status code and value over Binder.
 */
package jp.co.weltavio.app.ObBridge;

import android.os.IInterface;
import android.os.RemoteException;

public interface IObBridgeLib extends IInterface {
    void reportStatus(int code, int value) throws RemoteException;
}
