// Stand-in for Google Play services: base of the results that calls deliver.
package com.google.android.gms.common.api;

public class Result
{
	private final Status mStatus;

	public Result(int statusCode)
	{
		mStatus = new Status(statusCode);
	}

	public Status getStatus()
	{
		return mStatus;
	}
}
