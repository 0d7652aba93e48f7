/*
 * Carries one CAN reply's id and bytes across a Parcel. writeToParcel and CREATOR must keep the
 * same order, id then bytes, or each field is read from the other's position.
 */
package jp.co.weltavio.app.ObBridge.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One CAN data reply: its identifier and data bytes.
 */
public final class ObBridgeEvData implements Parcelable
{
	public int id;

	/**
	 * Bytes in reply order; empty when the reply held only an id.
	 */
	public byte[] data;

	public static final Parcelable.Creator<ObBridgeEvData> CREATOR = new Parcelable.Creator<ObBridgeEvData>()
	{
		@Override
		public ObBridgeEvData createFromParcel(Parcel in)
		{
			ObBridgeEvData evData = new ObBridgeEvData();
			evData.id = in.readInt();
			evData.data = in.createByteArray();
			return evData;
		}

		@Override
		public ObBridgeEvData[] newArray(int size)
		{
			return new ObBridgeEvData[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.id);
		dest.writeByteArray(this.data);
	}
}
