/*
 * Starts the game: loads the native libraries, lets the shared activity initialise, then builds
 * the render view and every service manager before calling Init. The managers are created and
 * initialised one after another in a fixed order on the main thread. After that a launch from a
 * notification is forwarded to the engine, and when the inherited safe-mode flag is set,
 * SafeModeActivity opens over the game.
 */
package com.lannotro.dls3;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lannotro.ftt.FTTChartboostManager;
import com.lannotro.ftt.FTTGLRender;
import com.lannotro.ftt.FTTJNI;
import com.lannotro.ftt.FTTMainActivity;
import com.lannotro.ftt.FTTNativeDialog;

/**
 * The game's launcher activity: loads the engine and fills in the views and managers that
 * FTTMainActivity leaves null.
 */
public class MainActivity extends FTTMainActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try {
            System.loadLibrary("GLESv3");
        } catch (UnsatisfiedLinkError e) {
            // Failure is only logged; start-up continues without GLESv3.
            System.err.println("MainActivity encountered UnsatisfiedLinkError exception loading GLESv3. \n" + e);
        }

        // Loaded before super.onCreate, which calls FTTJNI first.
        System.loadLibrary("DLS19");

        super.onCreate(savedInstanceState);

        // mGLRender must be set before InitVulkan hands it to the GL surface view.
        mGLRender = new FTTGLRender();
        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // When InitVulkan returns true, the Vulkan view goes in at index 0, first in the frame, so
        // it draws beneath any sibling views.
        if (InitVulkan(frameLayout, params))
        {
            mVkSurfaceView = new VkSurfaceView(this);
            frameLayout.addView(mVkSurfaceView, 0, params);
        }

        // Analytics is created first and started at once, ahead of the ad and social managers.
        mAnalyticsManager = new AnalyticsManager(this);
        mAnalyticsManager.onCreate();
        mNativeDialog = new FTTNativeDialog();

        // The banner manager adds its overlay with addContentView after setContentView, so the
        // banner sits above the game view.
        mAdSupport = new AdSupport(this);
        mAdSupport.OnCreate(this);
        mBannerAdsManager = new BannerAdsManager();
        mBannerAdsManager.Init(this);
        mFBAudienceManager = new FBAudienceManager();
        mFBAudienceManager.Initialise(this);
        mFacebookManager = new FacebookManager();
        // The Facebook app id goes in as a resource id, not as a resolved string.
        mFacebookManager.Init(this, R.string.facebook_app_id);
        mGooglePlus = new GooglePlusManager();
        mGooglePlus.Init(this);
        mPushNotification = new PushNotifications();
        mPushNotification.Initialise(this, NotificationReceiver.class);

        FTTChartboostManager.OnCreate(this, getString(R.string.chartboost_app_id), getString(R.string.chartboost_app_signature));
        // Runs only once every manager field above has been assigned.
        Init(null);

        // A launch from a timed notification carries the extras that NotificationReceiver passed on.
        Intent intent = getIntent();
        // A missing intent or a missing "fromNotification" extra means a normal launch, and
        // nothing is forwarded.
        if (intent != null && intent.getBooleanExtra("fromNotification", false))
        {
            // The id and type ints are sent as decimal strings, e.g. id 7 becomes "7", and a
            // missing int becomes "0"; a missing "default" message arrives as null.
            FTTJNI.NotificationAppLaunchedCB(String.valueOf(intent.getIntExtra("id", 0)), intent.getStringExtra("default"), String.valueOf(intent.getIntExtra("type", 0)));
        }

        // Checked last, so SafeModeActivity starts over a fully initialised activity.
        if (ms_bEnterSafeMode)
        {
            startActivity(new Intent(this, SafeModeActivity.class));
        }
    }
}
