/*
 * Robolectric tests that build MainActivity, take the ad managers from FTTMainActivity's static
 * getters and call them as the engine would. They then check the engine calls recorded by
 * EngineLog and the ad views in the window. Queued main-looper work carries the ad callbacks: idle
 * runs all of it, while step runs one task so that a state in between, such as an ad still on
 * screen, can be seen. Every test calls start first, which resets the static state the managers
 * keep between tests.
 */
package com.lannotro.dls3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.chartboost.sdk.Chartboost;
import com.facebook.ads.AdView;
import com.lannotro.ftt.FTTAdSupport;
import com.lannotro.ftt.FTTBannerAdsManager;
import com.lannotro.ftt.FTTChartboostManager;
import com.lannotro.ftt.FTTFBAudienceManager;
import com.lannotro.ftt.FTTMainActivity;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * Rewarded video, interstitials and banners, driven the way the engine drives them through JNI.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    private EngineLog log;
    private MainActivity activity;

    private MainActivity start()
    {
        log = new EngineLog();
        // The flag is static, so it is set again before each build rather than left as another
        // test put it.
        FTTMainActivity.ms_bEnterSafeMode = false;
        // Chartboost's manager keeps its initialised flag across tests; only its onDestroy clears it.
        FTTChartboostManager.onDestroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted while the activity was created before the test drives anything.
        idle();
        return activity;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void step()
    {
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private FTTAdSupport startWithRewards()
    {
        start();
        FTTAdSupport ads = (FTTAdSupport) FTTMainActivity.GetAdSupport();
        // Zones 1, 2 and 3 pay 10, 20 and 30, so each logged reward shows which zone it was paid
        // for.
        ads.setRewardAmount(1, 10);
        ads.setRewardAmount(2, 20);
        ads.setRewardAmount(3, 30);
        return ads;
    }

    @Test
    public void rewardedVideoOfEachNetworkPaysItsZone()
    {
        FTTAdSupport ads = startWithRewards();
        ads.InitialiseUnityAds();
        ads.InitialiseChartboost();
        ads.InitialiseFacebook();
        // The networks' load callbacks are queued, and only after this idle are the three videos
        // available.
        idle();
        assertTrue(ads.IsUnityAdsAvailable());
        assertTrue(ads.IsChartboostVideoAvailable(false));
        assertTrue(ads.IsFacebookVideoAvailable(false));

        ads.ShowUnityAds(1);
        idle();
        ads.ShowChartboostVideo(2);
        idle();
        ads.ShowFacebookVideo(3);
        idle();
        // Each entry reads amount, zone, whether the video completed, and network; the zone given
        // to each show picks its amount.
        assertEquals(Arrays.asList("rewardUser(10, 1, true, UnityAds)", "rewardUser(20, 2, true, Chartboost)",
                "rewardUser(30, 3, true, Facebook)"), log.calls("rewardUser"));
    }

    @Test
    public void facebookVideoCachingEndsOnLoadAndOnError()
    {
        FTTAdSupport ads = startWithRewards();
        ads.InitialiseFacebook();
        idle();
        assertFalse(ads.IsFacebookVideoCaching());
        assertTrue(ads.IsFacebookVideoAvailable(true));

        // A second show finds no loaded video and fails, after the engine has asked for the next one.
        ads.ShowFacebookVideo(3);
        ads.ShowFacebookVideo(3);
        // Both checks run before any queued task, so the new load is still pending.
        assertFalse(ads.IsFacebookVideoAvailable(true));
        assertTrue(ads.IsFacebookVideoCaching());
        // Exactly two queued tasks are run, not a full idle, and caching is over after them.
        step();
        step();
        assertFalse(ads.IsFacebookVideoCaching());
    }

    @Test
    public void backClosesChartboostVideoWithoutRewardAndCachesAnother()
    {
        FTTAdSupport ads = startWithRewards();
        ads.InitialiseChartboost();
        idle();
        ads.ShowChartboostVideo(2);
        // A single task is run so that the video is on screen when back is pressed.
        step();
        assertTrue(ads.AdOnScreen());

        activity.onBackPressed();
        idle();
        assertFalse(ads.AdOnScreen());
        // Closing by back pays nothing and the press is not passed on to the engine; a new video
        // is cached for the Default location.
        assertTrue(log.calls("rewardUser").isEmpty());
        assertTrue(log.calls("backButtonPressed").isEmpty());
        assertTrue(Chartboost.hasRewardedVideo("Default"));
    }

    @Test
    public void failedVideosAreReportedAndNotPaid() throws Exception
    {
        FTTAdSupport ads = startWithRewards();
        // Chartboost refuses requests of a session it has not started.
        Field started = Chartboost.class.getDeclaredField("sStarted");
        started.setAccessible(true);
        started.setBoolean(null, false);
        try
        {
            ads.InitialiseChartboost();
            idle();
            assertEquals(1, log.calls("cacheRewardedVideoFailed").size());
            // After a failure no new request is made until one is cached.
            assertFalse(ads.IsChartboostVideoAvailable(true));
            idle();
            assertEquals(1, log.calls("cacheRewardedVideoFailed").size());
        }
        finally
        {
            started.setBoolean(null, true);
        }

        // A Unity error is reported only once the placement can no longer fill.
        Field state = UnityAds.class.getDeclaredField("sState");
        state.setAccessible(true);
        state.set(null, UnityAds.PlacementState.WAITING);
        ads.onUnityAdsError(UnityAds.UnityAdsError.SHOW_ERROR, "waiting");
        state.set(null, UnityAds.PlacementState.NO_FILL);
        ads.onUnityAdsError(UnityAds.UnityAdsError.SHOW_ERROR, "no fill");
        // The list holds the Chartboost failure from above and one entry for the NO_FILL error;
        // the WAITING error added none.
        assertEquals(Arrays.asList("cacheRewardedVideoFailed(0)", "cacheRewardedVideoFailed(0)"), log.calls("cacheRewardedVideoFailed"));

        // A skipped Unity video pays nothing.
        ads.miZone = 3;
        ads.onUnityAdsFinish("rewardedVideo", UnityAds.FinishState.SKIPPED);
        assertEquals(Arrays.asList("rewardUser(0, 3, false, UnityAds)"), log.calls("rewardUser"));
    }

    @Test
    public void eachInterstitialCachesAndShows()
    {
        start();
        FTTChartboostManager.Init();
        // Nothing is cached yet, so this returns false; Init's load completes on the following
        // idle.
        assertFalse(FTTChartboostManager.ShowInterstitial());
        idle();
        assertTrue(FTTChartboostManager.ShowInterstitial());
        step();
        // One task shows the interstitial; the rest of the queue closes it and a new one is
        // cached.
        assertTrue(FTTChartboostManager.IsDisplayed());
        idle();
        assertFalse(FTTChartboostManager.IsDisplayed());
        assertTrue(FTTChartboostManager.IsAvailable());

        FTTFBAudienceManager fb = (FTTFBAudienceManager) FTTMainActivity.GetFBAudienceManager();
        // Nothing is cached before the engine gives the test ID.
        fb.CacheInterstitial();
        idle();
        assertFalse(fb.IsInterstitialAvailable());
        fb.SetInterstitialTestID("test-device");
        idle();
        assertTrue(fb.IsInterstitialAvailable());
        fb.ShowInterstitial();
        step();
        assertTrue(fb.IsInterstitialDisplaying());
        // While an interstitial displays, none counts as available; after the queue runs it is
        // closed and another is ready.
        assertFalse(fb.IsInterstitialAvailable());
        idle();
        assertFalse(fb.IsInterstitialDisplaying());
        assertTrue(fb.IsInterstitialAvailable());
    }

    /**
     * Searches the view tree depth-first for the first AdView and returns null if there is none;
     * this tells whether a banner is attached.
     */
    private static AdView find(View view)
    {
        if (view instanceof AdView)
            return (AdView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                AdView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void bannerLoadsAndAttaches()
    {
        View root = start().getWindow().getDecorView();
        // A banner asked for before its setup shows nothing
        FTTBannerAdsManager unset = new BannerAdsManager();
        unset.LoadBannerAd();
        assertFalse(unset.IsBannerAdDisplaying());
        assertEquals(0, unset.GetBannerAdHeight(1f));

        FTTBannerAdsManager banner = (FTTBannerAdsManager) FTTMainActivity.GetBannerAdsManager();
        // The activity's banner is set up at start but attaches nothing until a load has run by
        // idling.
        assertTrue(banner.IsInitialised());
        assertNull(find(root));
        banner.LoadBannerAd();
        idle();
        assertNotNull(find(root));
        assertTrue(banner.IsBannerAdDisplaying());

        banner.UnloadAd();
        idle();
        assertNull(find(root));
        assertFalse(banner.IsBannerAdDisplaying());
    }

    // The ad's load time, moved into the past (the wall clock does not follow the looper's).
    private static void loadedAgo(FTTBannerAdsManager banner, long ms) throws Exception
    {
        Field loaded = FTTBannerAdsManager.class.getDeclaredField("mTimestamp");
        loaded.setAccessible(true);
        loaded.set(banner, new Timestamp(System.currentTimeMillis() - ms));
    }

    @Test
    public void bannerReusesAFreshAdAndDropsALateOne() throws Exception
    {
        View root = start().getWindow().getDecorView();
        FTTBannerAdsManager banner = (FTTBannerAdsManager) FTTMainActivity.GetBannerAdsManager();
        banner.LoadBannerAd();
        idle();

        // Within 30 s the loaded ad is attached again at once.
        banner.RemoveBannerAd();
        banner.LoadBannerAd();
        // No idle ran, so the earlier ad was attached at once.
        assertNotNull(find(root));

        // Later a new ad is fetched and attached only when it arrives.
        banner.RemoveBannerAd();
        // The ad is now loaded 30000 ms back, and with the clock moving on it is at least 30 s
        // old, which already counts as late.
        loadedAgo(banner, 30000);
        banner.LoadBannerAd();
        assertNull(find(root));
        idle();
        assertNotNull(find(root));

        // An unload while a load is in flight keeps that ad off the screen.
        banner.RemoveBannerAd();
        loadedAgo(banner, 30000);
        banner.LoadBannerAd();
        // The unload comes before the queued load completes, and the arriving ad is then not
        // attached.
        banner.UnloadAd();
        idle();
        assertNull(find(root));
    }
}
