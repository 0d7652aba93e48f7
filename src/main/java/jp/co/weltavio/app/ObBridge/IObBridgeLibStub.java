/*
 * Receiving side of IObBridgeLib: asInterface turns a binder into a usable IObBridgeLib, and
 * onTransact unpacks transaction 1 into a reportStatus call on the subclass.
 */
package jp.co.weltavio.app.ObBridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IObBridgeLibStub extends Binder implements IObBridgeLib {
    public static IObBridgeLib asInterface(IBinder binder) {
        IObBridgeLib result;
        // A null binder gives a null listener rather than an exception.
        if (binder == null)
            result = null;
        else
        {
            // queryLocalInterface finds an object attached in this process under the descriptor.
            // Otherwise calls go through a new IObBridgeLibProxy.
            IInterface localInterface = binder.queryLocalInterface("jp.co.weltavio.app.ObBridge.IObBridgeLib");
            if (localInterface instanceof IObBridgeLib)
                result = (IObBridgeLib)localInterface;
            else
                result = new IObBridgeLibProxy(binder);
        }
        return result;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        switch (code) {
        case 1:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridgeLib");
            // The ints are read code first, then value, which matches the proxy's write order.
            reportStatus(data.readInt(), data.readInt());
            reply.writeNoException();
            break;

        // It replies with this interface's descriptor.
        case INTERFACE_TRANSACTION:
            reply.writeString("jp.co.weltavio.app.ObBridge.IObBridgeLib");
            break;

        default:
            handled = super.onTransact(code, data, reply, flags);
            break;
        }
        return handled;
    }
}
