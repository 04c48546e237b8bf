// Stand-in for the Adjust purchase SDK (purchase verification): its settings.
package com.adjust.sdk.purchase;

public class ADJPConfig
{
	final String mAppToken;
	final String mEnvironment;
	ADJPLogLevel mLogLevel;

	public ADJPConfig(String appToken, String environment)
	{
		mAppToken = appToken;
		mEnvironment = environment;
	}

	public void setLogLevel(ADJPLogLevel logLevel)
	{
		mLogLevel = logLevel;
	}
}
