/*
 * Provides a common base for rewarded video ads from Unity Ads, Chartboost and Facebook, and
 * reports each result to native code through FTTJNI. The AdColony methods are empty or always
 * report nothing available. OnCreate must run first, because it stores the activity that every
 * Initialise and Show method uses. A Show method records the reward zone in miZone, the SDK
 * callbacks later read that zone to index m_iRewards, and each reward resets it to 0. Per-network
 * caching and failure flags are set when a load is requested and cleared by the load callbacks.
 */
package com.lannotro.ftt;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardData;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.S2SRewardedVideoAdListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

/**
 * Implements both listener interfaces so that one instance receives the Facebook and the Unity Ads
 * callbacks; subclasses supply only InitialiseUnityAds.
 */
public abstract class FTTAdSupport  implements S2SRewardedVideoAdListener, IUnityAdsListener {

	private final String LOG_TAG = FTTAdSupport.class.getSimpleName();
	public final int AD_STATE_IDLE = 0;
	public final int AD_STATE_OFFERING = 1;
	public final int AD_STATE_PLAYING = 2;
	public final int AD_STATE_FINISHED = 3;
	
	protected FTTMainActivity m_Act;
	/**
	 * Set to PLAYING by onUnityAdsStart and to FINISHED or IDLE by the finish and close callbacks;
	 * AdOnScreen tests only for PLAYING.
	 */
	protected int iStatus = AD_STATE_IDLE;
	/**
	 * Zone of the ad being shown, used as an index into m_iRewards; it stays 0 between ads because
	 * both reward methods reset it.
	 */
	public int miZone = 0;
	
	protected boolean m_bAdColonyConfigured = false;
	protected boolean m_bAdColonyAvailable[];
	private boolean m_bAdColonyInitialised = false;
	private boolean m_bChartboostInitialised = false;
	private boolean m_bFacebookInitialised = false;
	
	private boolean m_bAdColonyCaching = false;
	protected boolean m_bUnityAdsCaching = false;
	private boolean m_bChartboostVideoCaching = false;
	private boolean m_bFacebookVideoCaching = false;
	
	/**
	 * A failed flag stops IsChartboostVideoAvailable and IsFacebookVideoAvailable from starting
	 * new cache requests until a success callback clears it.
	 */
	private boolean m_bUnityCacheFailed = false;
	private boolean m_bChartboostCacheFailed = false;
	private boolean m_bFacebookCacheFailed = false;

	protected String m_strAdColonyZoneIDsGoogle[];
	protected String m_strAdColonyZoneIDsAmazon[];
	protected String m_sFacebookPlacementID = null;
	
  	private FTTAdSupport m_This;
  	/**
  	 * Reward amount per zone, indexed by zone number; it must be allocated large enough before
  	 * setRewardAmount or any reward callback runs.
  	 */
  	protected int m_iRewards[];

	private RewardedVideoAd mFacebookVideoAd;
	
	protected boolean m_bMultipleAdZones = false;

  	/**
  	 * Sets Unity Ads GDPR consent metadata to true and commits it here, so it is in place before
  	 * any later ad request.
  	 */
  	public void OnCreate( FTTMainActivity act )	{
  		
  		UnityAds.setDebugMode(false);
  		
  		MetaData gdprMetaData = new MetaData(act);
        gdprMetaData.set("gdpr.consent", true);
        gdprMetaData.commit();
  		
  		iStatus = AD_STATE_IDLE;
  		
  		m_Act = act;
  		m_This = this;
  	}
  	
  	public void InitialiseAdColony() {	
  	}
  	
	public abstract void InitialiseUnityAds();

  	public void InitialiseChartboost() {
  		
  		// The guard means only the first call requests a cache; the caching flag then stays true
  		// until CachedChartboostVideo or FailedToCacheChartboostVideo clears it.
  		if ( !m_bChartboostInitialised)  {
  			m_bChartboostInitialised = true;
  			m_bChartboostVideoCaching = true;
        	
  			Chartboost.cacheRewardedVideo("Default");
  		}
	}
  	
  	/**
  	 * Has no guard, so each call builds a new RewardedVideoAd and replaces the earlier one; the
  	 * reward data carries the device ID so the server reward can be matched.
  	 */
  	public void InitialiseFacebook() {
  		m_bFacebookInitialised = true;
  		m_bFacebookVideoCaching = true;
  		
		mFacebookVideoAd = new RewardedVideoAd(m_Act, m_sFacebookPlacementID);
		mFacebookVideoAd.setAdListener(this);
		
        RewardData rewardData = new RewardData(FTTDeviceManager.GetDeviceID(), "Credits");
        mFacebookVideoAd.setRewardData(rewardData);
  		

    	// runOnUiThread only calls run() on the UI thread; the Thread wrapper is never started as
    	// a separate thread.
    	m_Act.runOnUiThread( new Thread(new Runnable() { 
    		public void run() {
    			
    			mFacebookVideoAd.loadAd();
            	
    		}
    	}));
	}
	
  	public void ShutdownAdColony() {	
  		m_bAdColonyInitialised = false;
  	}
  	
	public void ShutdownUnityAds() {	
  		
	}
	
	public void ShutdownChartboost() {
  		m_bChartboostInitialised = false;
	}
	
	public void ShutdownFacebook() {
  		m_bFacebookInitialised = false;
	}
	
	public void ShowUnityAds( final int iZone ) {
    	m_Act.runOnUiThread( new Thread(new Runnable() { 
    		public void run() {
    	    	// When no ad is ready nothing happens and miZone keeps its old value.
    	    	if( UnityAds.isReady() ) {	
    	    		Log.d(LOG_TAG, "Display Unity ad");
    	    	    		
    	    		miZone = iZone;
    	    		UnityAds.show(m_Act);
    	    	} 
    		}
    	}));
	}


	public void ShowChartboostVideo( int iZone ) {
		Log.d(LOG_TAG, "Display Chartboost ad");
		
		// miZone is set before the ad is shown so that the later reward callback credits this
		// zone.
		miZone = iZone;
		Chartboost.showRewardedVideo("Default");
	}
	
	public void ShowFacebookVideo( int iZone ) {
		Log.d(LOG_TAG, "Display Facebook Video");
		miZone = iZone;
		
		mFacebookVideoAd.show();
	}
	
	/**
	 * Example: with miZone 2 and m_iRewards[2] equal to 50, this sends a reward of 50 for zone 2,
	 * then sets miZone back to 0.
	 */
	public void RewardUserFromZone( boolean bSuccess, String sSource )	{

		FTTJNI.rewardUser( m_iRewards[miZone], miZone, bSuccess, sSource );
		miZone = 0;
	}
	
	/**
	 * Unlike RewardUserFromZone, the amount is given by the caller, but the zone reported is still
	 * miZone.
	 */
	protected void RewardUser( int iRewardAmount, boolean bSuccess, String sSource )	{

		FTTJNI.rewardUser( iRewardAmount, miZone, bSuccess, sSource );
		miZone = 0;
	}
	
	public boolean IsUnityAdsAvailable() {
		if (UnityAds.isInitialized() == false) {
			return false;
		}

    	if( UnityAds.isReady() )	{	
    		return true;
    	}
		return false;
	}
	
	/**
	 * Returns true only once Chartboost is initialised and an ad is cached. Otherwise it may start
	 * a cache request, if bShouldCache is set, no request is in flight and the last one did not
	 * fail, and it still returns false on that call.
	 */
	public boolean IsChartboostVideoAvailable( boolean bShouldCache ) {
		
		if ( m_bChartboostInitialised )  {
	        if( Chartboost.hasRewardedVideo( "Default" ))
	        {
	            return true;
	        }
	        if( bShouldCache ) {
	    		if ( !m_bChartboostVideoCaching && m_bChartboostCacheFailed == false )  {
	    			m_bChartboostVideoCaching = true;
	            	
	    			Chartboost.cacheRewardedVideo("Default");
	    		}
	        }
		}
        return false;
	}
	
	/**
	 * InitialiseFacebook must have run, since mFacebookVideoAd is used as soon as the initialised
	 * flag is set; the retry rules match the Chartboost version.
	 */
	public boolean IsFacebookVideoAvailable(boolean bShouldCache) {
		if (m_bFacebookInitialised)  {
			if( mFacebookVideoAd.isAdLoaded() ) {
				return true;
			}
			if (bShouldCache && !m_bFacebookVideoCaching && m_bFacebookCacheFailed == false && mFacebookVideoAd != null)  {
				m_bFacebookVideoCaching = true;

				mFacebookVideoAd.loadAd();
			}
		}
		return false;
	}
	
	public boolean IsAdColonyCaching() {
		return m_bAdColonyCaching;
	}
	
	public boolean IsUnityAdsCaching() {
		return m_bUnityAdsCaching;
	}
	
	public boolean IsChartboostVideoCaching() {
		return m_bChartboostVideoCaching;
	}
	
	public boolean IsFacebookVideoCaching() {
		return m_bFacebookVideoCaching;
	}
	
	public void CachedChartboostVideo()	{
		m_bChartboostVideoCaching = false;
		m_bChartboostCacheFailed = false;
	}
	
	public void FailedToCacheChartboostVideo() {
		m_bChartboostVideoCaching = false;
		// The failure tells native code through cacheRewardedVideoFailed with 0, and it blocks
		// further automatic caching until CachedChartboostVideo runs.
		m_bChartboostCacheFailed = true;

		FTTJNI.cacheRewardedVideoFailed(0);
	}
	
	/**
	 * Only PLAYING counts as on screen; FINISHED and IDLE do not.
	 */
	public boolean AdOnScreen() {
		return iStatus == AD_STATE_PLAYING;
	}
	
	public void SetStatusIdle() {
		iStatus = AD_STATE_IDLE;
	}
	
	public void SetStatusPlaying() {
		iStatus = AD_STATE_PLAYING;
	}
	
	public void SetStatus( int iStatus ) {
		this.iStatus = iStatus;
	}
	
	public boolean IsAdColonyInitialised() {
		return m_bAdColonyInitialised;
	}
	
	public boolean IsUnityAdsInitialised() {
		return UnityAds.isInitialized();
	}

	public boolean IsChartboostInitialised() {
		return m_bChartboostInitialised;
	}
	
	public boolean IsFacebookInitialised() {
		return m_bFacebookInitialised;
	}

	/**
	 * The lifecycle methods pass the activity events on to Chartboost.
	 */
	public void OnStart() {  	  
		Chartboost.onStart(m_Act);
	}

	public void OnPause() { 
		Chartboost.onPause(m_Act);
	}

	public void OnStop() {	
		Chartboost.onStop(m_Act);
	}
		
 	public void OnDestroy() {
 		Chartboost.onDestroy(m_Act);
	}
 	
    public void OnBackPressed() {
    	
    }

	public void OnResume( Activity activity ) {
		Chartboost.onResume(activity);
	}

 	public void OnRestart() {
	}
 	
 	public void setRewardAmount(int iZone, int iRewardAmount) {
 		// There is no bounds check, so iZone must be a valid index into m_iRewards.
 		m_iRewards[iZone] = iRewardAmount;
 	}
 	
 	public void PlayAdColonyVideo(final int iZone) {

 	}

 	public void PlayAdColonyVideo(final int iZone, final boolean bShowLoading, final boolean bPromptPopup) {
 		
 	}
 	
	public boolean IsAdColonyAvailable() {
		
		return false;
	}

	
 	public boolean IsAdColonyAvailable( int iZone ) {
 		
 		return false;
	}
	

	@Override
	public void onUnityAdsReady(String zone) {
		Log.d(LOG_TAG, "onUnityAdsReady()");
		
		m_bUnityAdsCaching = false;
		m_bUnityCacheFailed = false;
	}
	
	@Override
	public void onUnityAdsStart(String zone) {
		Log.d(LOG_TAG, "onUnityAdsStart()");
		iStatus = AD_STATE_PLAYING;
	}
	
	@Override
	public void onUnityAdsFinish(String zone, UnityAds.FinishState result) {
        Log.d(LOG_TAG, "onUnityAdsFinish()");
        // Both branches call RewardUser, so native code hears about every finish: a completed
        // video gives the zone's reward with success true, and any other result gives 0 with
        // success false.
        if (result == UnityAds.FinishState.COMPLETED) {
            // User completed the video and is
            // eligible for a reward
            Log.d(LOG_TAG, "onVideoCompleted()");
            RewardUser( m_iRewards[miZone], true, "UnityAds" );
            iStatus = AD_STATE_FINISHED;
            
        } else {
            // User did not complete the video
            // and is not eligible for a reward
        	RewardUser( 0, false, "UnityAds" );
            iStatus = AD_STATE_IDLE;
        }
	}  	
	
	@Override
	public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
		Log.d(LOG_TAG, "onUnityAdsError() - " + message);
  		
  		// The failure is always recorded, but caching ends and native code is told only for the
  		// NO_FILL, NOT_AVAILABLE and DISABLED placement states.
  		m_bUnityCacheFailed = true;
  		
  		UnityAds.PlacementState tmpPlacementState = UnityAds.getPlacementState();
  		if ( tmpPlacementState == UnityAds.PlacementState.NO_FILL || tmpPlacementState == UnityAds.PlacementState.NOT_AVAILABLE || tmpPlacementState == UnityAds.PlacementState.DISABLED ) {
  			m_bUnityAdsCaching = false;
  			FTTJNI.cacheRewardedVideoFailed(0);
  		}
	}
    
////////////////////////////////////////////////////////////////////////////////////////////////////
//  FACEBOOK STUFF
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
  	public void onRewardedVideoCompleted() {
  		// Called after user finishes watching the video.
  		Log.d(LOG_TAG, "FB - onRewardedVideoCompleted()");
  		// No reward is given here; the Facebook reward comes only from onRewardServerSuccess.
  		iStatus = AD_STATE_FINISHED;
  	}

  	// Called when user clicks on the close button. At this point we
  	// load the next video.
  	@Override
  	public void onRewardedVideoClosed() {
  		Log.d(LOG_TAG, "FB - onRewardedVideoClosed()");
  		
  		iStatus = AD_STATE_FINISHED;
  		// Starts loading the next ad without setting m_bFacebookVideoCaching, so
  		// IsFacebookVideoCaching reports false while this load is running.
  		mFacebookVideoAd.loadAd();
  	}

  	// Called when the ad fails to load or show
  	@Override
  	public void onError(Ad ad, AdError error) {
  		Log.d(LOG_TAG, "Facebook - onError():" + error.getErrorMessage());
  		m_bFacebookVideoCaching = false;
  		// While this failure flag stays set, IsFacebookVideoAvailable will not request another
  		// load; onAdLoaded clears it.
  		m_bFacebookCacheFailed = true;
  	}

  	// Called when an ad is loaded and ready to be displayed
  	@Override
  	public void onAdLoaded(Ad ad) {
  		Log.d(LOG_TAG, "FB - onAdLoaded");
  		m_bFacebookVideoCaching = false;
  		m_bFacebookCacheFailed = false;
  	}

  	// Called when an ad is clicked
  	@Override
  	public void onAdClicked(Ad ad) {
  		Log.d(LOG_TAG, "FB - onAdClicked");
  	}

  	@Override
  	public void onLoggingImpression(Ad ad) {
  		Log.d(LOG_TAG, "FB - onLoggingImpression");
  	}
  	
  	@Override
  	public void onRewardServerSuccess() {
  		Log.d(LOG_TAG, "FB - onRewardServerSuccess");
  		// Gives the reward once the server confirms it, using the zone recorded in miZone, which
  		// RewardUser then resets to 0.
  		RewardUser( m_iRewards[miZone], true, "Facebook");
  	}
  	
  	@Override
  	public void onRewardServerFailed() {
  		Log.d(LOG_TAG, "FB - onRewardServerFailed");
  		
  	}
  	  	
}
