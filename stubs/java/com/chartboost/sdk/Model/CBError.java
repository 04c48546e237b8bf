// Stand-in for the Chartboost SDK (an ad service): the error kinds its delegate receives.
package com.chartboost.sdk.Model;

public final class CBError
{
	public enum CBImpressionError
	{
		SESSION_NOT_STARTED, NO_AD_FOUND
	}

	public enum CBClickError
	{
	}
}
