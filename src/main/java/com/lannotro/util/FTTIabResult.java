/*
 * Pairs a billing response code with a message; success means exactly code 0, so every service
 * error and every negative helper code counts as failure.
 */
package com.lannotro.util;

public class FTTIabResult
{
	final int mResponse;
	final String mMessage;

	public FTTIabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess()
	{
		return mResponse == FTTIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
