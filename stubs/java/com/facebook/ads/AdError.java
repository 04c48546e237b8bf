// Stand-in for the Facebook Audience Network SDK (an ad service): why an ad failed.
package com.facebook.ads;

public class AdError
{
	private final String mErrorMessage;

	AdError(String errorMessage)
	{
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}
}
