// Stand-in for the Unity Ads SDK (an ad service): one default placement whose ad loads locally
// after initialize and again after each show, and always plays to the end. Every event reaches
// the listener later, on the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class UnityAds
{
	public enum FinishState
	{
		/**
		 * The real SDK also has an ERROR state here.
		 */
		SKIPPED, COMPLETED
	}

	public enum UnityAdsError
	{
		INVALID_ARGUMENT, SHOW_ERROR
	}

	public enum PlacementState
	{
		READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL
	}

	/**
	 * The only placement; the real SDK takes placements from the game's dashboard settings.
	 */
	private static final String PLACEMENT = "rewardedVideo";
	private static boolean sDebug;
	private static IUnityAdsListener sListener;
	private static volatile boolean sInitialized;
	private static volatile PlacementState sState = PlacementState.NOT_AVAILABLE;

	public static void setDebugMode(boolean debug)
	{
		sDebug = debug;
	}

	public static void initialize(Activity activity, String gameId, IUnityAdsListener listener)
	{
		sListener = listener;
		if (gameId == null || gameId.isEmpty())
		{
			post(() -> sListener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "Unity Ads needs a game ID"));
			return;
		}
		sInitialized = true;
		load();
	}

	public static boolean isInitialized()
	{
		return sInitialized;
	}

	public static boolean isReady()
	{
		return sState == PlacementState.READY;
	}

	public static PlacementState getPlacementState()
	{
		return sState;
	}

	public static void show(Activity activity)
	{
		if (!isReady())
		{
			post(() -> sListener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + PLACEMENT + " is not ready"));
			return;
		}
		if (sDebug)
			Log.d("UnityAds", "Showing placement " + PLACEMENT);
		sState = PlacementState.WAITING;
		post(() ->
		{
			sListener.onUnityAdsStart(PLACEMENT);
			post(() ->
			{
				// Always COMPLETED; the real SDK reports SKIPPED when the user skips the ad.
				sListener.onUnityAdsFinish(PLACEMENT, FinishState.COMPLETED);
				load();
			});
		});
	}

	private static void load()
	{
		sState = PlacementState.WAITING;
		post(() ->
		{
			sState = PlacementState.READY;
			sListener.onUnityAdsReady(PLACEMENT);
		});
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
