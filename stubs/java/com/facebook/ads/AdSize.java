// Stand-in for the Facebook Audience Network SDK (an ad service): banner heights, in dp.
package com.facebook.ads;

public final class AdSize
{
	public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

	final int mHeight;

	private AdSize(int height)
	{
		mHeight = height;
	}
}
