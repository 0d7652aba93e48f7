/*
 * Server side of the IObBridge Binder interface: onTransact turns each numbered transaction from a
 * caller into a call on the ObBridgeCommunicationInterface methods that a subclass implements.
 * Every numbered case first checks the interface token, then reads arguments from data in the
 * order the caller wrote them, calls the method, writes the no-exception header and last any
 * result. Transaction numbers and argument order form the wire contract with the calling side, so
 * renumbering a case or reordering reads breaks existing callers without any compile error.
 */
package jp.co.weltavio.app.ObBridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import jp.co.weltavio.app.ObBridge.data.ObBridgeEvData;
import jp.co.weltavio.app.ObBridge.data.ObBridgeOfflineDataList;
import jp.co.weltavio.app.ObBridge.data.ObBridgeOfflineInfo;

/**
 * Subclasses supply the ObBridgeCommunicationInterface methods, and this class only does the
 * Binder dispatch.
 */
public abstract class IObBridgeStub extends Binder implements ObBridgeCommunicationInterface {
    public IObBridgeStub() {
        // Registering the object under the descriptor lets queryLocalInterface on this binder
        // return it, so callers in the same process can use the object directly instead of going
        // through parcels.
        attachInterface(this, "jp.co.weltavio.app.ObBridge.IObBridge");
    }

    @Override
    public IBinder asBinder() {
        // Returns the stub itself, the Binder that callers transact on.
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Stays true for every code listed below. Only the default branch can make it false, when
        // Binder does not know the code either.
        boolean handled = true;
        switch (code) {
        case 1:
            // enforceInterface reads the token the caller wrote with writeInterfaceToken and
            // throws SecurityException on a mismatch. It has to be the first read, because the
            // token comes before the arguments in the parcel.
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // An exception thrown by the implementation leaves onTransact before writeNoException
            // is reached. For a blocking call, Binder then writes a runtime exception into the
            // reply, and the caller's readException rethrows it.
            disconnect();
            reply.writeNoException();
            break;

        case 2:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            connect();
            reply.writeNoException();
            break;

        case 3:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // The result is computed before the header is written, and the caller reads the header
            // first and then this int.
            int result = getSpeedValue();
            reply.writeNoException();
            reply.writeInt(result);
            break;

        case 4:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // One int argument and no return value, so the reply holds only the header.
            setDistanceValue(data.readInt());
            reply.writeNoException();
            break;

        case 5:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // The int that is read is the argument, and the int returned follows the header in the
            // reply.
            int paramValue = getParamValue(data.readInt());
            reply.writeNoException();
            reply.writeInt(paramValue);
            break;

        case 6:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // writeString accepts null, so a null address reaches the caller as null.
            String address = getDeviceAddress();
            reply.writeNoException();
            reply.writeString(address);
            break;

        case 7:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            int mask = getMask();
            reply.writeNoException();
            reply.writeInt(mask);
            break;

        case 8:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            setFuelValue(data.readInt());
            reply.writeNoException();
            break;

        case 9:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // The binder is wrapped by IObBridgeLibStub.asInterface. A null binder becomes a null
            // listener, and a binder from this process comes back as the listener object itself.
            registerListener(jp.co.weltavio.app.ObBridge.IObBridgeLibStub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            break;

        case 10:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // For a remote caller each call wraps the binder in a new proxy, so the listener
            // passed here is not the object passed to registerListener. The binder it returns from
            // asBinder is what both calls share.
            unregisterListener(jp.co.weltavio.app.ObBridge.IObBridgeLibStub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            break;

        case 11:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // Same pattern as case 6, with a string result that may be null.
            String mask2 = getMask2();
            reply.writeNoException();
            reply.writeString(mask2);
            break;

        case 12:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // One string argument, which may be null if the caller wrote null.
            setLastMessage(data.readString());
            reply.writeNoException();
            break;

        case 13:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            String autoStartAppName = getAutoStartAppName();
            reply.writeNoException();
            reply.writeString(autoStartAppName);
            break;

        case 14:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // Three strings are read in the order the caller wrote them. Java evaluates arguments
            // left to right, so the first string read becomes the first parameter.
            saveAutoStartTarget(data.readString(), data.readString(), data.readString());
            reply.writeNoException();
            break;

        case 15:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // No arguments, and the reply holds only the header.
            resetConnection();
            reply.writeNoException();
            break;

        case 16:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            int protocol = getProtocol();
            reply.writeNoException();
            reply.writeInt(protocol);
            break;

        case 17:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            ObBridgeEvData eventData = getEventData();
            reply.writeNoException();
            // A leading 1 or 0 tells the caller whether a parcelable follows, and a null result is
            // sent as the 0 alone.
            if (eventData != null)
            {
                reply.writeInt(1);
                // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is being
                // written as a method result.
                eventData.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else
            {
                reply.writeInt(0);
            }
            break;

        case 18:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            String lastMessage = getLastMessage();
            reply.writeNoException();
            reply.writeString(lastMessage);
            break;

        case 19:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // Layout is four ints, a length-prefixed int array, then one more int. createIntArray
            // returns null when the caller wrote a null array, so the implementation can receive a
            // null array.
            sendRecord(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.createIntArray(), data.readInt());
            reply.writeNoException();
            break;

        case 20:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            restartDriver();
            reply.writeNoException();
            break;

        case 21:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // Uses the same presence flag encoding as case 17, so the caller must read the int
            // before deciding whether to read an object.
            ObBridgeOfflineInfo offlineInfo = getOfflineInfo();
            reply.writeNoException();
            if (offlineInfo != null)
            {
                reply.writeInt(1);
                offlineInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else
            {
                reply.writeInt(0);
            }
            break;

        case 22:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // The single array argument can arrive as null, as in case 19.
            applyEnableMask(data.createIntArray());
            reply.writeNoException();
            break;

        case 23:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // Same presence flag encoding as cases 17 and 21.
            ObBridgeOfflineDataList offlineDataList = getOfflineDataList();
            reply.writeNoException();
            if (offlineDataList != null)
            {
                reply.writeInt(1);
                offlineDataList.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else
            {
                reply.writeInt(0);
            }
            break;

        case 24:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // Cases 24 to 31 follow cases 1, 2, 15 and 20 in taking no arguments and returning
            // only the header, as do 37 and 47 below.
            startDriver();
            reply.writeNoException();
            break;

        case 25:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            pauseDriver();
            reply.writeNoException();
            break;

        case 26:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            resumeDriver();
            reply.writeNoException();
            break;

        case 27:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            initOfflineData();
            reply.writeNoException();
            break;

        case 28:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            connectOffline();
            reply.writeNoException();
            break;

        case 29:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            closeDriver();
            reply.writeNoException();
            break;

        case 30:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            flushDriver();
            reply.writeNoException();
            break;

        case 31:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            resetDriver();
            reply.writeNoException();
            break;

        case 32:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // The string result may be null, and writeString carries that through to the caller.
            String lastDeviceName = getLastDeviceName();
            reply.writeNoException();
            reply.writeString(lastDeviceName);
            break;

        case 33:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // The only argument is the setting key string.
            clearStringSetting(data.readString());
            reply.writeNoException();
            break;

        case 34:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            int[] enableMask = getEnableMask();
            reply.writeNoException();
            // writeIntArray writes the length before the elements, and a null array is sent as
            // length -1, which the caller reads back as null.
            reply.writeIntArray(enableMask);
            break;

        case 35:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // Same argument layout as case 19: four ints, an int array and a final int.
            sendBackupRecord(data.readInt(),data.readInt(),data.readInt(),data.readInt(), data.createIntArray(), data.readInt());
            reply.writeNoException();
            break;

        case 36:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // Two ints are read in order and passed as the two parameters.
            sendMeasurement(data.readInt(), data.readInt());
            reply.writeNoException();
            break;

        case 37:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            clearOfflineData();
            reply.writeNoException();
            break;

        case 38:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            int distanceValue = getDistanceValue();
            reply.writeNoException();
            reply.writeInt(distanceValue);
            break;

        case 39:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            int pendingMode = getPendingMode();
            reply.writeNoException();
            reply.writeInt(pendingMode);
            break;

        case 40:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // Int getters such as this one and cases 38, 39, 48 and 49 put their value after the
            // header.
            int connectionState = getConnectionState();
            reply.writeNoException();
            reply.writeInt(connectionState);
            break;

        case 41:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // The key string is read and the int found for it is written back.
            int intValue = getIntSetting(data.readString());
            reply.writeNoException();
            reply.writeInt(intValue);
            break;

        case 42:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // The key is read before the int value, so the caller must write them in that order.
            storeIntSetting(data.readString(), data.readInt());
            reply.writeNoException();
            break;

        case 43:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            boolean booleanSetting = getBooleanSetting(data.readString());
            reply.writeNoException();
            // Booleans travel as ints: true is sent as 1 and false as 0.
            reply.writeInt(booleanSetting ? 1 : 0);
            break;

        case 44:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // Any nonzero int becomes true, so 2 arrives as true and only 0 gives false.
            saveOfflineSendFlag(data.readString(), data.readInt() != 0);
            reply.writeNoException();
            break;

        case 45:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // The key is read in, and the stored string, possibly null, is written back.
            String stringSetting = getStringSetting(data.readString());
            reply.writeNoException();
            reply.writeString(stringSetting);
            break;

        case 46:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // Key first, then value, the same order as the int version in case 42.
            storeStringSetting(data.readString(), data.readString());
            reply.writeNoException();
            break;

        case 47:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            stopProtocol();
            reply.writeNoException();
            break;

        case 48:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            int fuelValue = getFuelValue();
            reply.writeNoException();
            reply.writeInt(fuelValue);
            break;

        case 49:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            int launchedFlag = getLaunchedFlag();
            reply.writeNoException();
            reply.writeInt(launchedFlag);
            break;

        case 50:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            String autoStartPackageName = getAutoStartPackageName();
            reply.writeNoException();
            reply.writeString(autoStartPackageName);
            break;

        case 51:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            String autoStartClassName = getAutoStartClassName();
            reply.writeNoException();
            reply.writeString(autoStartClassName);
            break;

        case 52:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            // Setters in cases 52 to 55 each read one argument: a string here and in 55, an int in
            // 53 and 54.
            setDeviceAddress(data.readString());
            reply.writeNoException();
            break;

        case 53:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            setProtocol(data.readInt());
            reply.writeNoException();
            break;

        case 54:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            setMask(data.readInt());
            reply.writeNoException();
            break;

        case 55:
            data.enforceInterface("jp.co.weltavio.app.ObBridge.IObBridge");
            setMask2(data.readString());
            reply.writeNoException();
            break;

        // It replies with the descriptor without calling enforceInterface, so clients can check
        // what they are bound to.
        case INTERFACE_TRANSACTION:
            reply.writeString("jp.co.weltavio.app.ObBridge.IObBridge");
            break;

        default:
            // Binder.onTransact handles the codes it defines itself and returns false for codes it
            // does not know.
            handled = super.onTransact(code, data, reply, flags);
            break;
        }
        return handled;
    }
}
