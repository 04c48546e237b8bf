// Stand-in for the Adjust SDK (attribution and event tracking): an event to track, by its token, with optional revenue.
package com.adjust.sdk;

public class AdjustEvent
{
	final String mToken;
	double mRevenue;
	String mCurrency;

	public AdjustEvent(String eventToken)
	{
		mToken = eventToken;
	}

	public void setRevenue(double revenue, String currency)
	{
		mRevenue = revenue;
		mCurrency = currency;
	}
}
