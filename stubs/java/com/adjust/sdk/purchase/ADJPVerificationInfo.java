// Stand-in for the Adjust purchase SDK (purchase verification): a verification result.
package com.adjust.sdk.purchase;

public class ADJPVerificationInfo
{
	private final ADJPVerificationState mState;
	private final String mMessage;
	private final Integer mStatusCode;

	public ADJPVerificationInfo(ADJPVerificationState state, String message, Integer statusCode)
	{
		mState = state;
		mMessage = message;
		mStatusCode = statusCode;
	}

	public ADJPVerificationState getVerificationState()
	{
		return mState;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public Integer getStatusCode()
	{
		return mStatusCode;
	}
}
