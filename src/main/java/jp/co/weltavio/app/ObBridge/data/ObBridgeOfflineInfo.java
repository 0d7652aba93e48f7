/*
 * Carries the offline log's info across a Parcel: the four values, then the trouble-code string,
 * written and read in that same order.
 */
package jp.co.weltavio.app.ObBridge.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The offline log's info: four values and its trouble codes, each a 17-digit time followed by its
 * code, comma-separated.
 */
public final class ObBridgeOfflineInfo implements Parcelable
{
	public int firstValue;

	public int secondValue;

	public int thirdValue;

	public int fourthValue;

	/**
	 * Starts as "", so an info with no codes holds an empty string. Each entry is a 17-digit time
	 * joined to a code such as P0101.
	 */
	public String troubleCodes = "";

	public static final Parcelable.Creator<ObBridgeOfflineInfo> CREATOR = new Parcelable.Creator<ObBridgeOfflineInfo>()
	{
		@Override
		public ObBridgeOfflineInfo createFromParcel(Parcel in)
		{
			ObBridgeOfflineInfo info = new ObBridgeOfflineInfo();
			info.firstValue = in.readInt();
			info.secondValue = in.readInt();
			info.thirdValue = in.readInt();
			info.fourthValue = in.readInt();
			// readString gives null back when null was written, so the "" default holds only for
			// objects not read from a Parcel.
			info.troubleCodes = in.readString();
			return info;
		}

		@Override
		public ObBridgeOfflineInfo[] newArray(int size)
		{
			return new ObBridgeOfflineInfo[size];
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
		dest.writeInt(this.firstValue);
		dest.writeInt(this.secondValue);
		dest.writeInt(this.thirdValue);
		dest.writeInt(this.fourthValue);
		dest.writeString(this.troubleCodes);
	}
}
