// Stand-in for the Facebook Audience Network SDK (an ad service): test device registration.
package com.facebook.ads;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AdSettings
{
	private static final Set<String> sTestDevices = new HashSet<>();

	public static void addTestDevice(String deviceIdHash)
	{
		if (sTestDevices.add(deviceIdHash))
		{
			Log.d("AdSettings", "test device " + deviceIdHash);
		}
	}
}
