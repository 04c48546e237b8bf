/*
 * Tracks one interstitial ad through flags that a subclass's ad object and the listener below keep
 * in step. Initialise stores the activity and lets the subclass create m_interstitialAd. Loading
 * stays blocked until SetInterstitialTestID marks the manager initialised, because that private
 * flag is set nowhere else. From then on CacheInterstitial loads on the UI thread, the listener
 * marks the ad cached or clears the flags on error, showing it clears cached, and dismissal starts
 * the next load. Shutdown destroys the ad and resets every flag.
 */
package com.lannotro.ftt;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public abstract class FTTFBAudienceManager {

	protected FTTMainActivity mActivity;
	
	private boolean       mbIsInterstitialInitialised = false;
	protected boolean     mbIsInterstitialDisplaying = false;
	protected boolean     mbIsInterstitialCached = false;
	protected boolean     mbIsInterstitialCaching = false;
	protected InterstitialAd	m_interstitialAd = null;
	private AdChoicesView		m_adChoicesView = null;
	private String		  msTestID = null;

	protected final String TAG = "FTTFBAudience";
	
	protected abstract void InitialiseInterstitialAd();
	
    public void Initialise(FTTMainActivity activity)
    {
    	mActivity = activity;
    	InitialiseInterstitialAd();
    }
    
    public boolean IsInterstitialInitialised()
    {
    	return mbIsInterstitialInitialised;
    }
	
	public void CacheInterstitial() {
		mActivity.runOnUiThread(new Thread(new Runnable() { public void run() {
			// The caching flag stops a second load while one is in flight; onAdLoaded or onError
			// clears it again.
			if(mbIsInterstitialInitialised && !mbIsInterstitialCached && !mbIsInterstitialCaching && m_interstitialAd!=null) {
				mbIsInterstitialCaching = true;

				// The test device is registered before each load, so it is in place for that
				// request.
				if (msTestID != null) {
					AdSettings.addTestDevice(msTestID);
				}

				m_interstitialAd.loadAd();
			}
		} }));
	}
	
	public void ShowInterstitial() {
		mActivity.runOnUiThread(new Thread(new Runnable() { public void run() {
			if(m_interstitialAd!=null)
				m_interstitialAd.show();
		} }));
	}
	
    public boolean IsInterstitialAvailable()
    {
    	return mbIsInterstitialCached;
    }
    
    public boolean IsInterstitialDisplaying()
    {
    	return mbIsInterstitialDisplaying;
    }

    public void SetInterstitialTestID(String sTestID)
    {
    	msTestID = sTestID;
    	mbIsInterstitialInitialised = true; // allow caching
    	this.CacheInterstitial(); // once we have ID we need to cache
    }
    
    public void Shutdown()
    {
    	if (this.m_interstitialAd != null) {
    		this.m_interstitialAd.destroy();
    	}
    	// Clearing initialised blocks further caching until SetInterstitialTestID runs again.
    	mbIsInterstitialInitialised = false;
		mbIsInterstitialCached = false;
		mbIsInterstitialDisplaying = false;
		mbIsInterstitialCaching = false;

    }
    
	/**
	 * Callbacks move the flags: a load sets cached, an error clears cached and caching, display
	 * sets displaying and consumes the cached ad, and dismissal clears displaying.
	 */
	protected InterstitialAdListener m_interstitialAdListener = new InterstitialAdListener() {

		@Override
		public void onError(Ad ad, AdError error) {
			Log.d(TAG, "Interstitial onError: " + error.getErrorMessage());
			mbIsInterstitialCached = false;
			mbIsInterstitialCaching = false;
		}

		@Override
		public void onAdLoaded(Ad ad) {
			Log.d(TAG, "Interstitial onAdLoaded");
			mbIsInterstitialCached = true;
			mbIsInterstitialCaching = false;
		}

		@Override
		public void onInterstitialDisplayed(Ad ad) {
			mbIsInterstitialDisplaying = true;
			mbIsInterstitialCached = false;
		}

		@Override
		public void onInterstitialDismissed(Ad ad) {
			mbIsInterstitialDisplaying = false;
			// Starts loading the next ad at once so one can be ready for the next show.
			CacheInterstitial();
		}

		@Override
		public void onAdClicked(Ad ad) {
			
		}

		@Override
		public void onLoggingImpression(Ad ad) {
			
		}
	};
	
}
