/*
 * Carries one offline list entry across a Parcel, written and read in the order id, count, time.
 * Changing the order on one side only misreads every field.
 */
package jp.co.weltavio.app.ObBridge.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the offline list: the record's id, its count and its time.
 */
public final class ObBridgeOfflineData implements Parcelable
{
	public int id;

	public int count;

	/**
	 * The download test compares it with the epoch milliseconds SimpleDateFormat parses from the
	 * entry's 17-digit time.
	 */
	public long time;

	public static final Parcelable.Creator<ObBridgeOfflineData> CREATOR = new Parcelable.Creator<ObBridgeOfflineData>()
	{
		@Override
		public ObBridgeOfflineData createFromParcel(Parcel in)
		{
			ObBridgeOfflineData data = new ObBridgeOfflineData();
			data.id = in.readInt();
			data.count = in.readInt();
			data.time = in.readLong();
			return data;
		}

		@Override
		public ObBridgeOfflineData[] newArray(int size)
		{
			return new ObBridgeOfflineData[size];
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
		dest.writeInt(this.count);
		dest.writeLong(this.time);
	}
}
