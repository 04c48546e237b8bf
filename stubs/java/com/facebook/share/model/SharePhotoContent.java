// Stand-in for the Facebook SDK (a sharing service): a photo share.
package com.facebook.share.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent
{
	private final List<SharePhoto> mPhotos;
	private final Uri mContentUrl;

	private SharePhotoContent(List<SharePhoto> photos, Uri contentUrl)
	{
		mPhotos = photos;
		mContentUrl = contentUrl;
	}

	@Override
	public String toString()
	{
		return "SharePhotoContent(" + mPhotos + " linking " + mContentUrl + ")";
	}

	public static class Builder
	{
		private final List<SharePhoto> mPhotos = new ArrayList<>();
		private Uri mContentUrl;

		public Builder addPhoto(SharePhoto photo)
		{
			// A null photo is added here as is; the Facebook SDK's builder skips null photos and
			// adds a copy of each one.
			mPhotos.add(photo);
			return this;
		}

		public Builder setContentUrl(Uri contentUrl)
		{
			mContentUrl = contentUrl;
			return this;
		}

		public SharePhotoContent build()
		{
			return new SharePhotoContent(new ArrayList<>(mPhotos), mContentUrl);
		}
	}
}
