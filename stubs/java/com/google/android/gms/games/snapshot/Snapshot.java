// Stand-in for Google Play Games (in Google Play services): an open saved-game snapshot.
package com.google.android.gms.games.snapshot;

public class Snapshot
{
	private final SnapshotMetadata mMetadata;
	private final SnapshotContents mContents;

	Snapshot(SnapshotMetadata metadata, byte[] data)
	{
		mMetadata = metadata;
		mContents = new SnapshotContents(data);
	}

	public SnapshotMetadata getMetadata()
	{
		return mMetadata;
	}

	public SnapshotContents getSnapshotContents()
	{
		return mContents;
	}
}
