// Stand-in for Google Play services (sign-in and game service): why a client failed to connect.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult
{
	public static final int INTERNAL_ERROR = 8;

	/**
	 * Never set here, so always 0 with no resolution; the real result carries the failure's code.
	 */
	private int mErrorCode;
	private PendingIntent mResolution;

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
