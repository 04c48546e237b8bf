// Stand-in for the Facebook SDK (a sharing service): one photo of a photo share.
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto
{
	private final String mCaption;

	private SharePhoto(String caption)
	{
		mCaption = caption;
	}

	@Override
	public String toString()
	{
		return "photo \"" + mCaption + "\"";
	}

	public static class Builder
	{
		private String mCaption;

		/**
		 * The bitmap is dropped and only the caption is kept, unlike the real builder.
		 */
		public Builder setBitmap(Bitmap bitmap)
		{
			return this;
		}

		public Builder setCaption(String caption)
		{
			mCaption = caption;
			return this;
		}

		public SharePhoto build()
		{
			return new SharePhoto(mCaption);
		}
	}
}
