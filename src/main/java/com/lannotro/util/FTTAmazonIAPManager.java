/*
 * Keeps the current Amazon user and marketplace; FTTAmazonIAPListener in this package sets it, and
 * anyone may read it. A null record means no user is known.
 */
package com.lannotro.util;

import android.app.Activity;

// Holds the Amazon user that FTTAmazonIAPListener learns from the user data response.
public class FTTAmazonIAPManager
{
	public static class UserIapData
	{
		final String mUserId;
		final String mMarketplace;

		UserIapData(String userId, String marketplace)
		{
			mUserId = userId;
			mMarketplace = marketplace;
		}

		/**
		 * False when the marketplace is null, even though a user id was stored.
		 */
		public boolean Valid()
		{
			return mUserId != null && mMarketplace != null;
		}
	}

	UserIapData mUserIapData;

	public FTTAmazonIAPManager(Activity activity)
	{
	}

	void setAmazonUserId(String userId, String marketplace)
	{
		// A null user id clears the record, whatever marketplace is given.
		mUserIapData = userId == null ? null : new UserIapData(userId, marketplace);
	}

	public UserIapData getUserIapData()
	{
		return mUserIapData;
	}
}
