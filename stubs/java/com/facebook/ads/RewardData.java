// Stand-in for the Facebook Audience Network SDK (an ad service): who is rewarded, and in what currency.
package com.facebook.ads;

public class RewardData
{
	final String mUserId;
	final String mCurrency;

	public RewardData(String userId, String currency)
	{
		mUserId = userId;
		mCurrency = currency;
	}
}
