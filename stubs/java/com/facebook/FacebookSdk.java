// Stand-in for the Facebook SDK (a sign-in service): SDK start-up.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk
{
	public static void sdkInitialize(Context context)
	{
		Log.i("FacebookSdk", "initialised for " + context.getPackageName());
	}
}
