/*
 * Holds one reassignable static string shared across the package.
 */
package com.lannotro.util;

public class FTTtypeUtils
{
	// Log tag of the com.lannotro.util classes; FTTMainActivity sets it.
	public static String LOG_TAG = "FTTtypeUtils";
}
