package com.lannotro.ftt;

import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;

import java.sql.Timestamp;

// ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// Abstract class that is responsible for handling banner-ads, backed by a Facebook ad view
// ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

public abstract class FTTBannerAdsManager {
	// Members ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	protected FTTMainActivity mActivity;							// Parent activity that created us
	protected final String LOG_TAG = "FTTBannerAdsManager";			// Logging tag for displaying messages in log
	
	/**
	 * Set each time an ad finishes loading, so it is non-null whenever mbLoadedBannerAd is true.
	 * LoadBannerAd relies on that when it reads the time.
	 */
	protected Timestamp mTimestamp;									// Timestamp for ensuring loaded ads don't become too stale

	protected boolean mbInitialised;								// Have we completed initialisation
	protected boolean mbLoadedBannerAd;								// Has a new banner ad been loaded, and is cached and ready for display
	protected boolean mbLoadingBannerAd;							// Are we currently loading a banner ad
	protected boolean mbDisplayedBannerAd;							// Are we currently displaying a banner ad
	protected boolean mbImmediateDisplay;							// Do we want display to take place automatically, upon load completion

	protected AdView mFBAdView;										// Ad view that gets attached to the main activity screen
	AdListener m_FBAdListener;										// Listeners for responding to Facebook advertising callbacks
	protected LinearLayout mAdContainer;							// Container in which banner ads are added / removed

	public abstract void Init(FTTMainActivity activity);

	// Setup / constructor ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public FTTBannerAdsManager() {
		this.mbInitialised = false;
		this.mbLoadedBannerAd = false;
		this.mbLoadingBannerAd = false;
		this.mbDisplayedBannerAd = false;
		this.mbImmediateDisplay = false;
		
		// An error clears any pending display, so nothing shows until another load succeeds.
		m_FBAdListener = new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				// Ad failed to load
				FTTBannerAdsManager.this.mbLoadingBannerAd = false;
				FTTBannerAdsManager.this.mbImmediateDisplay = false;
				FTTBannerAdsManager.this.mbDisplayedBannerAd = false;
			}

			@Override
			public void onAdLoaded(Ad ad) {
				FTTBannerAdsManager.this.mbLoadedBannerAd = true;
				FTTBannerAdsManager.this.mbLoadingBannerAd = false;
				FTTBannerAdsManager.this.mTimestamp = new Timestamp(System.currentTimeMillis());
				if (FTTBannerAdsManager.this.mbImmediateDisplay) {					
					// addView refuses a view that already has a parent, so the view is attached
					// only when it is detached.
					if (FTTBannerAdsManager.this.mFBAdView.getParent() == null) {
						FTTBannerAdsManager.this.mAdContainer.addView(FTTBannerAdsManager.this.mFBAdView);
					}
					FTTBannerAdsManager.this.mbImmediateDisplay = false;
					FTTBannerAdsManager.this.mbDisplayedBannerAd = true;
				}
			}

			@Override
			public void onAdClicked(Ad ad) {
				
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				
			}
		};
	}
	

	// Methods ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void Setup(FTTMainActivity activity, LinearLayout adContainer, AdView fbAdView) {
		// If any argument is null, the view and container stay unset and no listener is attached,
		// so LoadBannerAd later does nothing.
		this.mActivity = activity;
		if (fbAdView != null && adContainer != null && m_FBAdListener != null) {
			this.mFBAdView = fbAdView;
			this.mAdContainer = adContainer;		
			this.mFBAdView.setAdListener(this.m_FBAdListener);
		
		}
	}
	
	/**
	 * runOnUiThread only calls run() on the UI thread. The Thread wrapper is never started.
	 */
	public void CompleteInitialisation() {
		this.mbInitialised = true;
		
		// Set the padding on the container holding the advert, so its at the correct location
		mActivity.runOnUiThread(new Thread(new Runnable() {
			public void run() {
				int[] safeAreaInsets = FTTDeviceManager.GetSafeAreaInsets();
				// setPadding takes left, top, right, bottom, so the insets array must hold at
				// least four values in that order.
				mAdContainer.setPadding(safeAreaInsets[0], safeAreaInsets[1], safeAreaInsets[2], safeAreaInsets[3]);
			}
		}));
		
	}
	

	public boolean IsInitialised() {
		return mbInitialised;
	}


	/**
	 * Reuses a cached ad when it is fresh and detached. Otherwise it starts one load whose result
	 * is shown on arrival. Nothing new starts while a load is in flight.
	 */
	public void LoadBannerAd() {
		// Protection: ensure that adView has been setup before we access / use it
		if (this.mbInitialised && this.mFBAdView != null) {
			this.mbDisplayedBannerAd = true;
			
			mActivity.runOnUiThread(new Thread(new Runnable() {
				public void run() {
					
					boolean bShouldFetchNew = true;				
							
					if (FTTBannerAdsManager.this.mbLoadedBannerAd  && !FTTBannerAdsManager.this.mbLoadingBannerAd && FTTBannerAdsManager.this.mFBAdView != null) {
						// If we've loaded an ad, and we're not currently loading one, and the ad view is valid
						// Only reuse the loaded ad if it was loaded less than 30s ago
						Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
						// The reuse window is 30000 ms. An ad loaded at t = 10000 is reused up to
						// t = 39999 and fetched again from t = 40000.
						if (FTTBannerAdsManager.this.mTimestamp.getTime() + 30000 > currentTimestamp.getTime()) {
							// Only display it if it isn't already attached
							if (FTTBannerAdsManager.this.mFBAdView.getParent() == null) {
								FTTBannerAdsManager.this.mAdContainer.addView(FTTBannerAdsManager.this.mFBAdView);
								FTTBannerAdsManager.this.mbDisplayedBannerAd = true;
								// Don't need to fetch new ad data - we just rendered the old one
								bShouldFetchNew = false;
							}
						} 
					}
					// Also reached when a fresh ad is already attached, and that case still
					// fetches a replacement.
					if (!FTTBannerAdsManager.this.mbLoadingBannerAd) {
						// If we're definitely not already loading a banner ad
						if (bShouldFetchNew) {
							// Load a new ad, and display it as soon as it arrives
							FTTBannerAdsManager.this.mFBAdView.loadAd();
							FTTBannerAdsManager.this.mbLoadedBannerAd = false;
							FTTBannerAdsManager.this.mbLoadingBannerAd = true;
							FTTBannerAdsManager.this.mbImmediateDisplay = true;
						}
					} 
				}
			}));
		}	
	}
	
	/**
	 * Clearing mbLoadedBannerAd forces the next LoadBannerAd to fetch. Clearing mbImmediateDisplay
	 * stops a load in flight from attaching.
	 */
	public void UnloadAd() {
		this.mbLoadedBannerAd = false;
		this.mbLoadingBannerAd = false;
		this.mbImmediateDisplay = false;
		this.mbDisplayedBannerAd = false;
		this.RemoveBannerAd();
	}

	public boolean IsBannerAdDisplaying() {
		return this.mbDisplayedBannerAd;
	}

	
	/**
	 * Zero when not displaying. The cast truncates, so a height of 33 at scale 1.5 gives 49.
	 */
	public int GetBannerAdHeight(float deviceScale) {
		if (this.IsBannerAdDisplaying()) {
			return (int)(this.mFBAdView.getHeight() * deviceScale);
		}
		return 0;
	}
	
	public void RemoveBannerAd() {
		// Cancel any display or pending display, and detach the view from the container
		this.mbDisplayedBannerAd = false;
		// mbLoadedBannerAd is kept, so a fresh ad can be attached again within the 30 s reuse
		// window.
		this.mbImmediateDisplay = false;
		if (this.mFBAdView != null) {
			mActivity.runOnUiThread(new Thread(new Runnable() {
				public void run() {
					mAdContainer.removeView(FTTBannerAdsManager.this.mFBAdView);
				}
			}));			
		}		
	}


	// Game-state callbacks ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void Destroy() {
		// Game exited, so kill / remove any adverts
		this.mbDisplayedBannerAd = false;
		// With mbInitialised false, LoadBannerAd does nothing afterwards.
		this.mbLoadedBannerAd = false;
		this.mbLoadingBannerAd = false;
		this.mbInitialised = false;		
		
		if (this.mFBAdView != null) {
			this.mFBAdView.destroy();
		}		
	}
}
