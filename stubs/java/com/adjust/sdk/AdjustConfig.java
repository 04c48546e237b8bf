// Stand-in for the Adjust SDK (attribution and event tracking): the settings Adjust.onCreate starts with.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig
{
	public static final String ENVIRONMENT_SANDBOX = "sandbox";
	public static final String ENVIRONMENT_PRODUCTION = "production";

	final Context mContext;
	final String mAppToken;
	final String mEnvironment;
	LogLevel mLogLevel;
	OnAttributionChangedListener mAttributionListener;

	/**
	 * Keeps the token and environment unchecked, unlike Adjust, which can mark a config invalid.
	 */
	public AdjustConfig(Context context, String appToken, String environment)
	{
		mContext = context;
		mAppToken = appToken;
		mEnvironment = environment;
	}

	public void setLogLevel(LogLevel logLevel)
	{
		mLogLevel = logLevel;
	}

	public void setOnAttributionChangedListener(OnAttributionChangedListener listener)
	{
		mAttributionListener = listener;
	}
}
