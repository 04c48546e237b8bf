// Stand-in for the Facebook Audience Network SDK (an ad service): a rewarded video that always fills and is watched to the end; the
// reward server pays when reward data was given.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class RewardedVideoAd implements Ad
{
	private final String mPlacementId;
	private S2SRewardedVideoAdListener mListener;
	private RewardData mRewardData;
	private boolean mLoaded;

	public RewardedVideoAd(Context context, String placementId)
	{
		mPlacementId = placementId;
	}

	public void setAdListener(S2SRewardedVideoAdListener listener)
	{
		mListener = listener;
	}

	public void setRewardData(RewardData rewardData)
	{
		mRewardData = rewardData;
	}

	public void loadAd()
	{
		Log.d("RewardedVideoAd", "loading " + mPlacementId);
		new Handler(Looper.getMainLooper()).post(() ->
		{
			mLoaded = true;
			mListener.onAdLoaded(this);
		});
	}

	public boolean isAdLoaded()
	{
		return mLoaded;
	}

	public boolean show()
	{
		if (!mLoaded)
		{
			new Handler(Looper.getMainLooper()).post(() -> mListener.onError(this, new AdError("Ad not loaded")));
			return false;
		}
		mLoaded = false;
		new Handler(Looper.getMainLooper()).post(() ->
		{
			mListener.onRewardedVideoCompleted();
			if (mRewardData != null)
			{
				Log.i("RewardedVideoAd", "reward in " + mRewardData.mCurrency + " for " + mRewardData.mUserId);
				mListener.onRewardServerSuccess();
			}
			else
			{
				mListener.onRewardServerFailed();
			}
			mListener.onRewardedVideoClosed();
		});
		return true;
	}
}
