// Stand-in for Google Play services (sign-in and game service): why a client failed to connect.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult
{
	public static final int INTERNAL_ERROR = 8;

	private final int mErrorCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int errorCode, PendingIntent resolution)
	{
		mErrorCode = errorCode;
		mResolution = resolution;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public boolean hasResolution()
	{
		return mErrorCode != 0 && mResolution != null;
	}

	public PendingIntent getResolution()
	{
		return mResolution;
	}
}
