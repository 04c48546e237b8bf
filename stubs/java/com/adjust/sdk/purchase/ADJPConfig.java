// Stand-in for the Adjust purchase SDK (purchase verification): its settings.
package com.adjust.sdk.purchase;

public class ADJPConfig
{
	final String mEnvironment;

	public ADJPConfig(String appToken, String environment)
	{
		mEnvironment = environment;
	}

	/**
	 * The level is dropped in this stub, unlike in the SDK.
	 */
	public void setLogLevel(ADJPLogLevel logLevel)
	{
	}
}
