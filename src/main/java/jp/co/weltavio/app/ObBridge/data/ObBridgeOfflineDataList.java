/*
 * Carries the offline list across a Parcel. writeTypedList writes each entry through
 * ObBridgeOfflineData's own writeToParcel, and CREATOR rebuilds the entries through its CREATOR.
 */
package jp.co.weltavio.app.ObBridge.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The offline list; dataList stays null until its first entry.
 */
public final class ObBridgeOfflineDataList implements Parcelable
{
	public ArrayList<ObBridgeOfflineData> dataList;

	public static final Parcelable.Creator<ObBridgeOfflineDataList> CREATOR = new Parcelable.Creator<ObBridgeOfflineDataList>()
	{
		@Override
		public ObBridgeOfflineDataList createFromParcel(Parcel in)
		{
			ObBridgeOfflineDataList list = new ObBridgeOfflineDataList();
			list.dataList = in.createTypedArrayList(ObBridgeOfflineData.CREATOR);
			return list;
		}

		@Override
		public ObBridgeOfflineDataList[] newArray(int size)
		{
			return new ObBridgeOfflineDataList[size];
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
		// writeTypedList also takes null, and createTypedArrayList then gives null back, so a list
		// that never got an entry round-trips as null.
		dest.writeTypedList(this.dataList);
	}
}
