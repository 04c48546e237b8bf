// Stand-in for Google Play Games (in Google Play services): the data of an open snapshot.
package com.google.android.gms.games.snapshot;

public class SnapshotContents
{
	private byte[] mData;

	SnapshotContents(byte[] data)
	{
		mData = data;
	}

	public byte[] readFully()
	{
		return mData;
	}

	public void writeBytes(byte[] data)
	{
		mData = data;
	}
}
