// Stand-in for Google Play Games (in Google Play services): what a snapshot is, as of its opening.
package com.google.android.gms.games.snapshot;

import android.net.Uri;

public class SnapshotMetadata
{
	final String mName;
	// Changes with every commit, so a snapshot opened before another commit is seen as a conflict.
	final long mRevision;
	final String mDescription;
	private final Uri mCoverImageUri;

	SnapshotMetadata(String name, long revision, String description, Uri coverImageUri)
	{
		mName = name;
		mRevision = revision;
		mDescription = description;
		mCoverImageUri = coverImageUri;
	}

	public Uri getCoverImageUri()
	{
		return mCoverImageUri;
	}
}
