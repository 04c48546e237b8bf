// Stand-in for Google Play Games (in Google Play services): metadata set by a snapshot commit.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadataChange
{
	final String mDescription;
	final Bitmap mCoverImage;

	private SnapshotMetadataChange(String description, Bitmap coverImage)
	{
		mDescription = description;
		mCoverImage = coverImage;
	}

	public static class Builder
	{
		private String mDescription;
		private Bitmap mCoverImage;

		public Builder setDescription(String description)
		{
			mDescription = description;
			return this;
		}

		public Builder setCoverImage(Bitmap coverImage)
		{
			mCoverImage = coverImage;
			return this;
		}

		public SnapshotMetadataChange build()
		{
			return new SnapshotMetadataChange(mDescription, mCoverImage);
		}
	}
}
