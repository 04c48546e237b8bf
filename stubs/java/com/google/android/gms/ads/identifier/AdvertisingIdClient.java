// Stand-in for Google Play services: the advertising id, made once and kept in the app's
// preferences, with limit-ad-tracking off.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
	public static class Info
	{
		private final String mId;

		Info(String id)
		{
			mId = id;
		}

		public String getId()
		{
			return mId;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			// Always false here; the real value follows the user's ad settings.
			return false;
		}
	}

	/**
	 * No main-thread check here; the real call throws IllegalStateException on the main thread.
	 */
	public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		SharedPreferences prefs = context.getSharedPreferences("gms", Context.MODE_PRIVATE);
		String id = prefs.getString("gaid", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString("gaid", id).apply();
		}
		return new Info(id);
	}
}
