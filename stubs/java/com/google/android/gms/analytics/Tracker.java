// Stand-in for Google Analytics (in Google Play services): a tracker's parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker
{
	private final Map<String, String> mParams = new HashMap<>();

	Tracker(String clientId)
	{
		mParams.put("&cid", clientId);
	}

	/**
	 * Only "&cid" is ever set here.
	 */
	public String get(String key)
	{
		return mParams.get(key);
	}
}
