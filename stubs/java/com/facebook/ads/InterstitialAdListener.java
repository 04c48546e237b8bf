// Stand-in for the Facebook Audience Network SDK (an ad service): callbacks of an interstitial.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener
{
	void onInterstitialDisplayed(Ad ad);

	void onInterstitialDismissed(Ad ad);
}
