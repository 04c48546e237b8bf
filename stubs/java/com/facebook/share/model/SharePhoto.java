// Stand-in for the Facebook SDK (a sharing service): one photo of a photo share.
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto
{
	private SharePhoto()
	{
	}

	public static class Builder
	{
		public Builder setBitmap(Bitmap bitmap)
		{
			return this;
		}

		public SharePhoto build()
		{
			return new SharePhoto();
		}
	}
}
