// Stand-in for the Facebook Audience Network SDK (an ad service): callbacks of a rewarded video with a server-side reward.
package com.facebook.ads;

public interface S2SRewardedVideoAdListener extends AdListener
{
	void onRewardedVideoCompleted();

	void onRewardedVideoClosed();

	void onRewardServerSuccess();

	void onRewardServerFailed();
}
