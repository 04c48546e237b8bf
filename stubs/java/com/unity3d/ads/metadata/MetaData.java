// Stand-in for the Unity Ads SDK (an ad service): metadata such as consent, kept in the app's
// shared preferences on commit.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class MetaData
{
	private final Context mContext;
	private final Map<String, Object> mValues = new HashMap<>();

	public MetaData(Context context)
	{
		mContext = context;
	}

	public void set(String key, Object value)
	{
		mValues.put(key, value);
	}

	public void commit()
	{
		SharedPreferences.Editor editor = mContext.getSharedPreferences("UnityAdsMetaData", Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, Object> e : mValues.entrySet())
			editor.putString(e.getKey(), String.valueOf(e.getValue()));
		editor.apply();
	}
}
