// Stand-in for the Adjust SDK (attribution and event tracking): where an install came from.
package com.adjust.sdk;

/**
 * The SDK's class has more fields, such as trackerToken and adgroup.
 */
public class AdjustAttribution
{
	public String trackerName;
	public String network;
	public String campaign;
	public String adid;
}
