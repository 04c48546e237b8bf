// Stand-in for the Facebook Audience Network SDK (an ad service): a full-screen ad that always fills and is dismissed right after it is displayed.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad
{
	private final String mPlacementId;
	private InterstitialAdListener mListener;
	private boolean mLoaded;

	public InterstitialAd(Context context, String placementId)
	{
		mPlacementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener)
	{
		mListener = listener;
	}

	public void loadAd()
	{
		Log.d("InterstitialAd", "loading " + mPlacementId);
		deliver(() ->
		{
			mLoaded = true;
			mListener.onAdLoaded(this);
		});
	}

	public boolean show()
	{
		if (!mLoaded)
		{
			deliver(() -> mListener.onError(this, new AdError("Ad not loaded")));
			return false;
		}
		mLoaded = false;
		deliver(() -> mListener.onInterstitialDisplayed(this));
		deliver(() -> mListener.onInterstitialDismissed(this));
		return true;
	}

	public void destroy()
	{
		mListener = null;
		mLoaded = false;
	}

	// Callbacks come later on the main looper, and not at all once destroyed
	private void deliver(Runnable callback)
	{
		new Handler(Looper.getMainLooper()).post(() ->
		{
			if (mListener != null)
			{
				callback.run();
			}
		});
	}
}
