// Stand-in for the Adjust SDK (attribution and event tracking): no attribution server can be had, so
// every start is organic, with an adid made once and kept in the app's shared preferences. Events,
// opened URLs and (at verbose level) sessions go to the log.
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class Adjust
{
	private static final String TAG = "Adjust";
	private static final Map<String, String> sPartnerParameters = Collections.synchronizedMap(new LinkedHashMap<>());
	private static boolean sVerbose;

	public static void addSessionPartnerParameter(String key, String value)
	{
		sPartnerParameters.put(key, value);
	}

	public static void onCreate(AdjustConfig config)
	{
		sVerbose = config.mLogLevel == LogLevel.VERBOSE;
		Log.i(TAG, "Started app " + config.mAppToken + " in " + config.mEnvironment + " with partner parameters " + sPartnerParameters);
		SharedPreferences prefs = config.mContext.getSharedPreferences("adjust", Context.MODE_PRIVATE);
		String adid = prefs.getString("adid", null);
		if (adid == null)
		{
			// The adid is made here on the device, whereas the SDK gets its adid from its server.
			adid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("adid", adid).apply();
		}
		AdjustAttribution attribution = new AdjustAttribution();
		attribution.trackerName = "Organic";
		attribution.network = "Organic";
		attribution.campaign = "";
		attribution.adid = adid;
		// The listener is called on every start here, whereas the SDK calls it when the
		// attribution changes.
		new Handler(Looper.getMainLooper()).post(() -> config.mAttributionListener.onAttributionChanged(attribution));
	}

	public static void trackEvent(AdjustEvent event)
	{
		Log.i(TAG, "Event " + event.mToken + (event.mCurrency == null ? "" : ", revenue " + event.mRevenue + " " + event.mCurrency));
	}

	public static void appWillOpenUrl(Uri url)
	{
		Log.i(TAG, "Opened URL " + url);
	}

	public static void onResume()
	{
		if (sVerbose)
			Log.v(TAG, "Session resumed");
	}

	public static void onPause()
	{
		if (sVerbose)
			Log.v(TAG, "Session paused");
	}
}
