// Stand-in for Google Play services: the result of a call, awaited or delivered to a callback.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result>
{
	private final R mResult;

	public PendingResult(R result)
	{
		mResult = result;
	}

	/**
	 * Returns at once, even on the main thread, unlike the real await, which blocks and is not
	 * allowed there.
	 */
	public R await()
	{
		return mResult;
	}

	public void setResultCallback(ResultCallback<? super R> callback)
	{
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
	}
}
