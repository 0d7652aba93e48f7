/*
 * Client proxy for a remote IObBridgeLib: reportStatus packs its two ints into a Parcel and sends
 * them as transaction 1 over the held binder.
 */
package jp.co.weltavio.app.ObBridge;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class IObBridgeLibProxy implements IObBridgeLib {
    private IBinder binder;

    IObBridgeLibProxy(IBinder binder)
    {
        this.binder = binder;
    }

    @Override
    public final void reportStatus(int code, int value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            data.writeInterfaceToken("jp.co.weltavio.app.ObBridge.IObBridgeLib");
            data.writeInt(code);
            data.writeInt(value);
            // Flag 0 makes the call block until the stub replies, and readException then rethrows
            // any exception the stub reported. Both parcels are recycled even when this throws.
            binder.transact(1, data, reply, 0);
            reply.readException();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder()
    {
        return binder;
    }
}
