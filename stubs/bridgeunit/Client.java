/*
 * A client app's side of the IObBridge binder, for the start and the tests: each call is a
 * transaction with IObBridgeStub's code and its arguments in order.
 */
package bridgeunit;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class Client {
    private final IBinder binder;

    public Client(IBinder binder) {
        this.binder = binder;
    }

    /** Returns the reply past its exception header; the caller reads the result from it. */
    public Parcel call(int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.co.weltavio.app.ObBridge.IObBridge");
            for (Object arg : args) {
                if (arg instanceof Integer) {
                    data.writeInt((Integer) arg);
                } else if (arg instanceof Boolean) {
                    data.writeInt((Boolean) arg ? 1 : 0);
                } else if (arg instanceof int[]) {
                    data.writeIntArray((int[]) arg);
                } else if (arg instanceof IInterface) {
                    data.writeStrongBinder(((IInterface) arg).asBinder());
                } else {
                    // Anything else is cast to String, so null goes out as a null string; a
                    // generated AIDL proxy instead writes each argument by its declared parameter
                    // type.
                    data.writeString((String) arg);
                }
            }
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }

    public int callInt(int code, Object... args) throws RemoteException {
        Parcel reply = call(code, args);
        int result = reply.readInt();
        reply.recycle();
        return result;
    }

    public String callString(int code, Object... args) throws RemoteException {
        Parcel reply = call(code, args);
        String result = reply.readString();
        reply.recycle();
        return result;
    }
}
