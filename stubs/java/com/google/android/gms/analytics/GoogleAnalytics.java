// Stand-in for Google Analytics (in Google Play services): makes trackers that carry a client id
// made once and kept in the app's preferences.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class GoogleAnalytics
{
	private final Context mContext;

	private GoogleAnalytics(Context context)
	{
		mContext = context;
	}

	public static GoogleAnalytics getInstance(Context context)
	{
		return new GoogleAnalytics(context);
	}

	/**
	 * configResId is ignored; the real call reads the tracker's settings from that XML resource.
	 */
	public Tracker newTracker(int configResId)
	{
		synchronized (GoogleAnalytics.class)
		{
			SharedPreferences prefs = mContext.getSharedPreferences("gms", Context.MODE_PRIVATE);
			String cid = prefs.getString("cid", null);
			if (cid == null)
			{
				cid = UUID.randomUUID().toString();
				prefs.edit().putString("cid", cid).apply();
			}
			return new Tracker(cid);
		}
	}
}
