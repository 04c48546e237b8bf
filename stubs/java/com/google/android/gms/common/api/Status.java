// Stand-in for Google Play services: the status code of a finished call.
package com.google.android.gms.common.api;

public class Status
{
	private final int mCode;

	public Status(int code)
	{
		mCode = code;
	}

	public int getStatusCode()
	{
		return mCode;
	}

	public boolean isSuccess()
	{
		return mCode <= 0;
	}
}
