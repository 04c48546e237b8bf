// Stand-in for the Facebook SDK (a sign-in service): the error of a Graph response.
package com.facebook;

public final class FacebookRequestError
{
	private final int mErrorCode;
	private final String mErrorType;
	private final String mErrorMessage;

	FacebookRequestError(int errorCode, String errorType, String errorMessage)
	{
		mErrorCode = errorCode;
		mErrorType = errorType;
		mErrorMessage = errorMessage;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}

	@Override
	public String toString()
	{
		return "{errorCode: " + mErrorCode + ", errorType: " + mErrorType + ", errorMessage: " + mErrorMessage + "}";
	}
}
