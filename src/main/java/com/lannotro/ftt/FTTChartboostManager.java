/*
 * Wraps the Chartboost SDK in static state shared by all callers. OnCreate stores the activity,
 * starts the SDK with the app credentials and registers the delegate. Init marks the manager
 * initialised and asks for the first interstitial to be cached. The lifecycle methods pass the
 * activity's callbacks on to the SDK. The delegate sets mbIsAvailable when an interstitial is
 * cached and clears it on failure or dismissal, so ShowInterstitial only shows an interstitial
 * once a cache has succeeded. Rewarded-video events go to the activity's mAdSupport object, so
 * OnCreate must run before the lifecycle forwards or any callback.
 */
package com.lannotro.ftt;

import android.provider.Settings;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class FTTChartboostManager {
	// Class-level vars
	private static FTTMainActivity mActivity;
	static final String TAG = "Chartboost";
	
	// Flags for tracking state of interstitial availability and display, and for preventing over-initialisation
	private static boolean mbIsDisplayed = false;
	private static boolean mbIsAvailable = false;
	/**
	 * Guards Init against running twice; onDestroy clears it, so an Init after destroy caches
	 * again.
	 */
	private static boolean mbIsInitialised = false;

	public static void OnCreate(FTTMainActivity parent, String appID, String appSignature)
	{
		mActivity = parent;
		//Configure Chartboost
		Chartboost.restrictDataCollection(mActivity, false);
		Chartboost.startWithAppId(mActivity, appID, appSignature);
		Chartboost.setDelegate(chartBoostDelegate);
		Chartboost.onCreate(mActivity);
		// Only the display and availability flags are reset here; mbIsInitialised is kept, so a
		// second OnCreate without onDestroy leaves Init doing nothing.
		mbIsDisplayed = false;
		mbIsAvailable = false;
		Log.d(TAG,Settings.Secure.getString( mActivity.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID));
	}
	
	public static void Init()
	{
		if(!mbIsInitialised)
		{
			mbIsInitialised = true;	
			// Availability becomes true only later, when didCacheInterstitial fires for this
			// request.
			CacheInterstitial();
		}
	}
	
	public static boolean IsInitialised()
	{
		return mbIsInitialised;
	}
	
	public static void CacheInterstitial()
	{
		// Before Init, cache requests are dropped, so an early ShowInterstitial returns false and
		// caches nothing.
		if(mbIsInitialised)
		{
			Chartboost.cacheInterstitial("Default");
		}	
	}
	
	public static boolean ShowInterstitial()
	{
		if(mbIsAvailable)
		{
			Chartboost.showInterstitial("Default");
			// True means a show was requested, not that it appeared; IsDisplayed turns true only
			// when didDisplayInterstitial arrives.
			return true;
		}
		else
		{
			// With nothing cached, a cache is requested so that a later call can succeed.
			CacheInterstitial();
		}
		return false;
	}
	
	public static void onStart()
	{
		Chartboost.onStart(mActivity);
	}
	
	public static void onResume()
	{
		Chartboost.onResume(mActivity);
	}
	
	public static void onPause()
	{
		Chartboost.onPause(mActivity);
	}
	
	public static void onStop()
	{
		Chartboost.onStop(mActivity);
	}
	
	public static void onDestroy()
	{
		Chartboost.onDestroy(mActivity);
		mbIsInitialised = false;
	}
	
	public static boolean onBackPressed()
	{
		 return Chartboost.onBackPressed();
	}
	
	public static boolean IsDisplayed()
	{
		return mbIsDisplayed;
	}
	
	public static boolean IsAvailable()
	{
		return mbIsAvailable;
	}
	
	// This delegate receives presentation event callbacks from Chartboost SDK

	private static ChartboostDelegate chartBoostDelegate = new ChartboostDelegate() {
		
		
		@Override
        public boolean shouldRequestInterstitial(String location) {
            return true;
        }
		
		@Override
        public boolean shouldDisplayInterstitial(String location) {
            return true;
        }
		
		@Override
		public final void didCacheInterstitial(String location) {
			mbIsAvailable = true;
			Log.d(TAG, "Did cache interstitial");
		}
		
		@Override
    	public final void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			mbIsAvailable = false;
			Log.d(TAG, "Did fail to load insterstitial");
		}
		
		@Override
		public final void didDismissInterstitial(String location) {
			mbIsAvailable = false;
			mbIsDisplayed = false;
			// Availability is cleared and a fresh cache is requested for the same location, so the
			// next show waits for didCacheInterstitial.
			Chartboost.cacheInterstitial(location);
		}

		@Override
		public final void didCloseInterstitial(String location) {
			// Only the display flag is cleared here; availability is reset in
			// didDismissInterstitial.
			mbIsDisplayed = false;
			Log.d(TAG, "Did close interstitial");
		}

		@Override
		public final void didClickInterstitial(String location) {
			Log.d(TAG, "Did click interstitial");
		}

		@Override
		public final void didDisplayInterstitial(String location) {		
			mbIsDisplayed = true;
			Log.d(TAG, "Did show interstitial");
		}	

		@Override
		public final void didFailToRecordClick(String location, CBError.CBClickError error) {
		
		}
		
		@Override
        public boolean shouldDisplayRewardedVideo(String location) {
            return true;
        }
		
		// Rewarded video callbacks
		@Override
		public final void didCacheRewardedVideo(java.lang.String location) {
			Log.d(TAG, "didCacheRewardedVideo");
			mActivity.mAdSupport.CachedChartboostVideo();
		}
		
		@Override
	    public final void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
			Log.d(TAG, "didFailToLoadRewardedVideo: " + error.name());
			// Status goes back to idle before the failure is reported, so the ad support is not
			// left in a loading state.
			mActivity.mAdSupport.SetStatusIdle();
			mActivity.mAdSupport.FailedToCacheChartboostVideo();
		}
	    
		@Override
	    public final void didDismissRewardedVideo(String location) {			
	        Log.d(TAG, "didDismissRewardedVideo");
	    }

	    @Override
	    public final void didCloseRewardedVideo(String location) {
	        Log.d(TAG, "didCloseRewardedVideo");
	        mActivity.mAdSupport.SetStatusIdle();
	        // A new rewarded video is requested only when none is ready at "Default", which avoids
	        // duplicate cache requests.
	        if(!Chartboost.hasRewardedVideo("Default"))
	    	{
	    		Chartboost.cacheRewardedVideo("Default");
	    	}	
	    }

	    @Override
	    public final void didClickRewardedVideo(String location) {
	        Log.d(TAG, "didClickRewardedVideo");
	    }

	    @Override
	    public final void didCompleteRewardedVideo(String location, int reward) {
	        Log.d(TAG, "didCompleteRewardedVideo");
	        // The reward is granted only on completion, and TAG is passed as the source name.
	        mActivity.mAdSupport.RewardUserFromZone(true, TAG);
	    }

	    @Override
	    public final void didDisplayRewardedVideo(String location) {
	        Log.d(TAG, "didDisplayRewardedVideo");
	    }

	    @Override
	    public final void willDisplayVideo(String location) {
	        Log.d(TAG, "willDisplayVideo");
	        // Status is set to playing here and set back to idle in didCloseRewardedVideo or
	        // didFailToLoadRewardedVideo.
	        mActivity.mAdSupport.SetStatusPlaying();
	    }

	};
}
