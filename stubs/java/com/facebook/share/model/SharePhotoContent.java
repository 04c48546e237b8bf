// Stand-in for the Facebook SDK (a sharing service): a photo share.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent
{
	private final List<SharePhoto> mPhotos;

	private SharePhotoContent(List<SharePhoto> photos)
	{
		mPhotos = photos;
	}

	@Override
	public String toString()
	{
		return "SharePhotoContent(" + mPhotos.size() + " photos)";
	}

	public static class Builder
	{
		private final List<SharePhoto> mPhotos = new ArrayList<>();

		public Builder addPhoto(SharePhoto photo)
		{
			mPhotos.add(photo);
			return this;
		}

		public SharePhotoContent build()
		{
			return new SharePhotoContent(new ArrayList<>(mPhotos));
		}
	}
}
