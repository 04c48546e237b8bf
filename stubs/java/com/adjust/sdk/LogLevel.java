// Stand-in for the Adjust SDK (attribution and event tracking): its log levels.
package com.adjust.sdk;

public enum LogLevel
{
	/**
	 * The SDK's enum also has DEBUG, INFO, WARN, ERROR and ASSERT.
	 */
	VERBOSE
}
