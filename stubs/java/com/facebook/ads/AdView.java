// Stand-in for the Facebook Audience Network SDK (an ad service): a banner view that always fills.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View implements Ad
{
	private final String mPlacementId;
	private final int mHeight;
	private AdListener mListener;

	public AdView(Context context, String placementId, AdSize adSize)
	{
		super(context);
		mPlacementId = placementId;
		mHeight = Math.round(adSize.mHeight * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(mHeight, heightMeasureSpec));
	}

	public void setAdListener(AdListener listener)
	{
		mListener = listener;
	}

	public void loadAd()
	{
		Log.d("AdView", "loading banner " + mPlacementId);
		new Handler(Looper.getMainLooper()).post(() ->
		{
			// A destroyed banner tells no one
			if (mListener != null)
			{
				mListener.onAdLoaded(this);
			}
		});
	}

	public void destroy()
	{
		mListener = null;
	}
}
