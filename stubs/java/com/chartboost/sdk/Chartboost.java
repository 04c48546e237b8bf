// Stand-in for the Chartboost SDK (an ad service): caches and shows interstitials and rewarded
// videos locally. An ad shows for one main-looper turn, then ends by itself unless the back button
// closed it first. Every event reaches the delegate later, on the main looper.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Chartboost
{
	private static ChartboostDelegate sDelegate = new ChartboostDelegate() {};
	private static volatile boolean sStarted;
	private static final Set<String> sInterstitials = ConcurrentHashMap.newKeySet();
	private static final Set<String> sVideos = ConcurrentHashMap.newKeySet();
	// Number of the ad on screen, 0 while none shows.
	private static int sAd;
	private static int sAds;
	private static String sAdLocation;
	private static boolean sAdVideo;

	/**
	 * These lifecycle and data-collection hooks do nothing here, whereas the real SDK tracks the
	 * activity and its session through them.
	 */
	public static void restrictDataCollection(Context context, boolean restrict) {}
	public static void onCreate(Activity activity) {}
	public static void onStart(Activity activity) {}
	public static void onResume(Activity activity) {}
	public static void onPause(Activity activity) {}
	public static void onStop(Activity activity) {}
	public static void onDestroy(Activity activity) {}

	/**
	 * appId and appSignature are not checked; any values start the session.
	 */
	public static void startWithAppId(Activity activity, String appId, String appSignature)
	{
		sStarted = true;
	}

	public static void setDelegate(ChartboostDelegate delegate)
	{
		sDelegate = delegate;
	}

	public static void cacheInterstitial(String location)
	{
		if (sDelegate.shouldRequestInterstitial(location))
			load(location, false);
	}

	public static void cacheRewardedVideo(String location)
	{
		load(location, true);
	}

	public static boolean hasRewardedVideo(String location)
	{
		return sVideos.contains(location);
	}

	public static void showInterstitial(String location)
	{
		if (sDelegate.shouldDisplayInterstitial(location))
			show(location, false);
	}

	public static void showRewardedVideo(String location)
	{
		if (sDelegate.shouldDisplayRewardedVideo(location))
			show(location, true);
	}

	// Back closes the ad on screen, without the reward of a rewarded video.
	public static boolean onBackPressed()
	{
		if (sAd == 0)
			return false;
		sAd = 0;
		String location = sAdLocation;
		boolean video = sAdVideo;
		post(() -> close(location, video));
		return true;
	}

	private static void load(String location, boolean video)
	{
		post(() ->
		{
			if (!sStarted)
				fail(location, video, CBImpressionError.SESSION_NOT_STARTED);
			else if (video)
			{
				sVideos.add(location);
				sDelegate.didCacheRewardedVideo(location);
			}
			else
			{
				sInterstitials.add(location);
				sDelegate.didCacheInterstitial(location);
			}
		});
	}

	private static void show(String location, boolean video)
	{
		post(() ->
		{
			if (!(video ? sVideos : sInterstitials).remove(location))
			{
				fail(location, video, CBImpressionError.NO_AD_FOUND);
				return;
			}
			int ad = sAd = ++sAds;
			sAdLocation = location;
			sAdVideo = video;
			if (video)
			{
				sDelegate.willDisplayVideo(location);
				sDelegate.didDisplayRewardedVideo(location);
			}
			else
				sDelegate.didDisplayInterstitial(location);
			post(() ->
			{
				if (sAd != ad)
					return;
				sAd = 0;
				// The reward passed is always 0 here, whereas the real SDK reports the reward set
				// for the location.
				if (video)
					sDelegate.didCompleteRewardedVideo(location, 0);
				close(location, video);
			});
		});
	}

	private static void close(String location, boolean video)
	{
		if (video)
		{
			sDelegate.didCloseRewardedVideo(location);
			sDelegate.didDismissRewardedVideo(location);
		}
		else
		{
			sDelegate.didCloseInterstitial(location);
			sDelegate.didDismissInterstitial(location);
		}
	}

	private static void fail(String location, boolean video, CBImpressionError error)
	{
		if (video)
			sDelegate.didFailToLoadRewardedVideo(location, error);
		else
			sDelegate.didFailToLoadInterstitial(location, error);
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
