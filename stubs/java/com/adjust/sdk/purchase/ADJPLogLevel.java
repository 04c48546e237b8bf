// Stand-in for the Adjust purchase SDK (purchase verification): its log levels.
package com.adjust.sdk.purchase;

public enum ADJPLogLevel
{
	VERBOSE
}
