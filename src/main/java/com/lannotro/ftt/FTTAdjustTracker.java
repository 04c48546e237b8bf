/*
 * Wraps the Adjust SDK for install attribution, event tracking and purchase verification. Init
 * stores the event tokens and configures Adjust in production, or in the sandbox when the test
 * hook is set. It registers lifecycle callbacks that pass resume and pause to Adjust, and starts
 * the purchase SDK. ValidatePurchase sends a stored purchase to AdjustPurchase, and the result
 * comes back through onVerificationFinished, which tells native code through FTTJNI and tracks an
 * Adjust event for the outcome.
 */
package com.lannotro.ftt;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.purchase.ADJPConfig;
import com.adjust.sdk.purchase.ADJPLogLevel;
import com.adjust.sdk.purchase.ADJPVerificationInfo;
import com.adjust.sdk.purchase.ADJPVerificationState;
import com.adjust.sdk.purchase.AdjustPurchase;
import com.adjust.sdk.purchase.OnADJPVerificationFinished;
import com.lannotro.util.FTTPurchase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class FTTAdjustTracker implements OnADJPVerificationFinished {
	
	private static final String LOG_TAG = "Adjust";
	/**
	 * Static and false by default; while false, ValidatePurchase reports failure to native code at
	 * once without contacting Adjust.
	 */
	public static boolean mbUseAdjust = false;
	
	/**
	 * Holds the most recently constructed instance; ValidatePurchase passes it as the verification
	 * listener rather than this.
	 */
	private static FTTAdjustTracker mThis;
	
	protected String m_sAppToken = null;
	protected String m_sVerificationPassedToken = null;
	protected String m_sVerificationFailedToken = null;
	protected String m_sVerificationUnknownToken = null;
	protected String m_sVerificationNotVerifiedToken = null;	
	protected String m_sVideoAdWatchedToken  = null;
	
	protected boolean m_bAdjustVerificationPassed = false;
	
	protected Application mGlobalApp = null;
	
	public FTTAdjustTracker(Application app) {
		super();
		mGlobalApp = app;
		mThis = this;
	}
	
	public void EnableAdjust(boolean bEnable) {
		mbUseAdjust = bEnable;
	}
	
	
	/**
	 * FTTMainActivity.mThis must already be set, because its launch intent is read here; the token
	 * arguments are kept for events tracked later.
	 */
	public void Init(String strAppToken, String strVerificationPassedToken, String strVerificationFailedToken, String strVerificationUnknownToken, String strVerificationNotVerifiedToken, String strVideoAdWatchedToken, boolean bTesthook) {
        // Initialise Adjust.
        m_sAppToken = strAppToken;
        m_sVerificationPassedToken = strVerificationPassedToken;
        m_sVerificationFailedToken = strVerificationFailedToken;
        m_sVerificationUnknownToken = strVerificationUnknownToken;
        m_sVerificationNotVerifiedToken = strVerificationNotVerifiedToken;
        m_sVideoAdWatchedToken = strVideoAdWatchedToken;

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(mGlobalApp);
        Tracker t = analytics.newTracker(0);
        String cid = t.get("&cid");
        // The Google Analytics client ID is added as a session partner parameter before
        // Adjust.onCreate, so sessions carry it from the start.
        Adjust.addSessionPartnerParameter("cid", cid);
		String appToken = m_sAppToken;
		String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
		// The test hook switches Adjust to the sandbox environment and verbose logging, while the
		// purchase SDK below is always verbose.
		if (bTesthook) {
			environment = AdjustConfig.ENVIRONMENT_SANDBOX;
		}
		AdjustConfig config = new AdjustConfig(mGlobalApp, appToken, environment);
		if (bTesthook) {
			config.setLogLevel(LogLevel.VERBOSE);
		}
        // Each attribution change goes to the Kinesis install-source event and to native code as
        // the campaign and tracker name.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                FTTAnalyticsManager analytics_manager = (FTTAnalyticsManager) FTTMainActivity.GetAnalyticsManager();
                analytics_manager.LogKinesisInstallSourceEvent(attribution.trackerName, attribution.network, attribution.campaign, attribution.adid);
                FTTJNI.InstallSourceCB(attribution.campaign, attribution.trackerName);
            }
        });
        Adjust.onCreate(config);
        // Registered on the Application, so resume and pause of every activity in the app reach
        // Adjust.
        mGlobalApp.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        Uri intentUri = FTTMainActivity.mThis.getIntent().getData();
        // Passes the launch intent's data URI to Adjust so a link that opened the app can be
        // attributed.
        Adjust.appWillOpenUrl(intentUri);

        ADJPConfig adjustPurchaseConfig = new ADJPConfig(m_sAppToken, environment);
        adjustPurchaseConfig.setLogLevel(ADJPLogLevel.VERBOSE);
        AdjustPurchase.init(adjustPurchaseConfig);
	}

	public void TrackEvent(String strEventTag) {
		AdjustEvent event = new AdjustEvent(strEventTag);
		Adjust.trackEvent(event);
	}

	public void ValidatePurchase(String strProductID) {

		if (!mbUseAdjust) {
			FTTJNI.AdjustVerificationFailed();
			return;
		}

        // A purchase for strProductID must be stored in FTTIAP before this call, since its SKU,
        // token and payload are read here.
        FTTPurchase purchase = FTTIAP.GetPurchase(strProductID);
		AdjustPurchase.verifyPurchase(purchase.getSku(), purchase.getToken(), purchase.getDeveloperPayload(), mThis);
    }

	public void LogPurchase(double revenue, String currencyCode) {
		// Revenue is tracked under the verification-passed event token, not under a token of its
		// own.
		AdjustEvent event = new AdjustEvent(m_sVerificationPassedToken);
		event.setRevenue(revenue, currencyCode);
		Adjust.trackEvent(event);
	}

    @Override
    public void onVerificationFinished(ADJPVerificationInfo verificationInfo) {

        Log.d(LOG_TAG, "Validation state = " + verificationInfo.getVerificationState().toString());
        Log.d(LOG_TAG, "Message = " + verificationInfo.getMessage());
        Log.d(LOG_TAG, "Status code = " + verificationInfo.getStatusCode().toString());

        // Reset before each result so that only a Passed state leaves it true.
        m_bAdjustVerificationPassed = false;
        ADJPVerificationState tmpState = verificationInfo.getVerificationState();
        if (tmpState == ADJPVerificationState.ADJPVerificationStatePassed)
        {
            m_bAdjustVerificationPassed = true;
            FTTJNI.AdjustVerificationSucceeded();
        }
        else if (tmpState == ADJPVerificationState.ADJPVerificationStateFailed)
        {
            // Only Passed and Failed reach native code; Unknown and NotVerified just track events,
            // and NotVerified does so only when its token is non-empty.
            FTTJNI.AdjustVerificationFailed();
            AdjustEvent event = new AdjustEvent(m_sVerificationFailedToken);
            Adjust.trackEvent(event);
        }
        else if (tmpState == ADJPVerificationState.ADJPVerificationStateUnknown)
        {
            AdjustEvent event = new AdjustEvent(m_sVerificationUnknownToken);
            Adjust.trackEvent(event);
        }
        else if (tmpState == ADJPVerificationState.ADJPVerificationStateNotVerified)
        {
            if (null != m_sVerificationNotVerifiedToken && m_sVerificationNotVerifiedToken.length() > 0) {
                AdjustEvent event = new AdjustEvent(m_sVerificationNotVerifiedToken);
                Adjust.trackEvent(event);
            }
        }
    }

    /**
     * Only resume and pause are passed on to Adjust; the other lifecycle events are ignored.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public final void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override public final void onActivityCreated(Activity activity, Bundle bundle) {}
        @Override public final void onActivityDestroyed(Activity activity) {}
        @Override public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
        @Override public final void onActivityStarted(Activity activity) {}
        @Override public final void onActivityStopped(Activity activity) {}
    }
}
