/*
 * Routes analytics calls to three back ends: an AWS Kinesis Firehose wrapper, the Adjust tracker
 * and the Facebook manager. mAWSKinesisFirehose starts as null and is not assigned here, so every
 * Kinesis call is skipped until something else sets it. Logging an event, retrying unsent events
 * and pausing all go through CheckSubmitAWSEvents, which submits the queue at most once per
 * interval. Init passes the Adjust settings to the application's tracker when one exists.
 */
package com.lannotro.ftt;

import android.app.Activity;
import android.util.Log;

import java.sql.Timestamp;
import java.util.Date;

public class FTTAnalyticsManager {
    protected Activity mActivity = null;
    protected FTTAWSKinesisFirehose mAWSKinesisFirehose = null;

    /**
     * The check multiplies this by 10, so the effective interval is 300 seconds; both fields are
     * static, so all instances share one throttle.
     */
    private static int SECONDS_PER_SUBMIT = 30;
    /**
     * Starts at 0, so the first check after launch always submits.
     */
    private static long mLastSubmittedTimestamp = 0;

    /**
     * Reads the device IDs, names the Kinesis stream with the Cognito pool ID argument, and
     * forwards the Adjust tokens and test hook.
     */
    public void Init(String sUnityGAEventTrackingId, String sAWSCognitoPoolID, String sAdjustAppToken, String sVerificationPassedToken, String sVerificationFailedToken, String sVerificationUnknownToken, String sVerificationNotVerifiedToken, String sVideoAdWatchedToken, boolean bTesthook) {
        m_bTesthook = bTesthook;

        m_sDeviceAdvertisingID = FTTDeviceManager.GetGAID();
        m_sDeviceID = FTTDeviceManager.GetDeviceID();

        Log.d(getClass().getName(), "FTTAnalyticsManager Init()");

        if (mAWSKinesisFirehose != null) {
            mAWSKinesisFirehose.SetStreamName(sAWSCognitoPoolID);
        }

        FTTAdjustTracker adjust_tracker = (FTTAdjustTracker) FTTGlobalApplication.GetAdjustTracker();
        if (adjust_tracker != null) {
            adjust_tracker.Init(sAdjustAppToken, sVerificationPassedToken, sVerificationFailedToken, sVerificationUnknownToken, sVerificationNotVerifiedToken, sVideoAdWatchedToken, m_bTesthook);
        }
    }

    public void UpdateDeviceAdvertiserID(String sDeviceAdvertisingID) {
        m_sDeviceAdvertisingID = sDeviceAdvertisingID;
    }

    public void onCreate() {
        if (mAWSKinesisFirehose != null) {
            mAWSKinesisFirehose.onCreate();
        }
    }

    public void onPause() {
        if (mAWSKinesisFirehose != null) {
            // Pending events get a chance to be sent, within the throttle, before the Firehose
            // wrapper is paused.
            CheckSubmitAWSEvents();
            mAWSKinesisFirehose.onPause();
        }
    }

    public void onStart() {
        if (mAWSKinesisFirehose != null) {
            mAWSKinesisFirehose.onStart();
        }
    }

    public void onResume() {
        if (mAWSKinesisFirehose != null) {
            mAWSKinesisFirehose.onResume();
        }
    }

    public void onStop() {
        if (mAWSKinesisFirehose != null) {
            mAWSKinesisFirehose.onStop();
        }
    }

    public void SubmitAWSEvents() {
        if (mAWSKinesisFirehose != null) {
            mAWSKinesisFirehose.SubmitEvents();
        }
    }

    public void EnableAdjust(boolean bEnable) {
        FTTAdjustTracker adjust_tracker = (FTTAdjustTracker) FTTGlobalApplication.GetAdjustTracker();

        if (adjust_tracker != null) {
            adjust_tracker.EnableAdjust(bEnable);
        }
    }

    public void LogNegativeIAPRevenueEvent(String sLiveItemName, long lCreditsSpent) {
        if (mAWSKinesisFirehose != null) {
            mAWSKinesisFirehose.LogNegativeIAPRevenueEvent(sLiveItemName, lCreditsSpent);
        }
    }

    public void LogKinesisInstallSourceEvent(String sTrackerName, String sNetwork, String sCampaign, String sAdId) {
        if (mAWSKinesisFirehose != null) {
            mAWSKinesisFirehose.LogKinesisInstallSourceEvent(sTrackerName, sNetwork, sCampaign, sAdId);
        }
    }

    public void LogKinesisEvent(String kinesis_event_name) {
        if (mAWSKinesisFirehose != null) {
            mAWSKinesisFirehose.LogEvent(kinesis_event_name);
            // Each logged event may start a submit, but only when the interval has passed.
            CheckSubmitAWSEvents();
        }
    }

    public void RetryUnsentEvents() {
        if (mAWSKinesisFirehose != null) {
            mAWSKinesisFirehose.RetryUnsentEvents();
            CheckSubmitAWSEvents();
        }
    }

    public void LogFacebookPredefinedEvent(int predefined_event_index, String predefined_event_name, double predefined_value_to_sum, String predefined_param_name, String predefined_param_value) {
        FTTFacebookManager facebook_manager = (FTTFacebookManager) FTTMainActivity.GetFacebookManager();
        // predefined_event_index must lie between 0 and the number of EFacebookPredefinedEvent
        // values minus one, or values() throws; the Facebook manager must exist.
        facebook_manager.LogFacebookEvent(EFacebookPredefinedEvent.values()[predefined_event_index], predefined_event_name, predefined_value_to_sum, predefined_param_name, predefined_param_value);
    }

    /**
     * Revenue and currency come from FTTIAP; Adjust is told only when a tracker exists, and the
     * Facebook manager is always called.
     */
    public void LogPurchase(String strProductID) {

        FTTAdjustTracker adjust_tracker = (FTTAdjustTracker)FTTGlobalApplication.GetAdjustTracker();

        double revenue = FTTIAP.GetRevenueValue(strProductID);
        String currency = FTTIAP.GetCurrencyCode(strProductID);

        if (FTTIAP.GetStoredPurchase(strProductID) != null) {
            FTTIAP.GetStoredPurchase(strProductID).getOrderId();
        }

        if (adjust_tracker != null) {
            adjust_tracker.LogPurchase(revenue, currency);
        }

        FTTFacebookManager facebook_manager = (FTTFacebookManager)FTTMainActivity.GetFacebookManager();
        facebook_manager.LogPurchase(revenue, currency);
    }

    private void CheckSubmitAWSEvents() {
        Timestamp unix_time_now = new Timestamp(new Date().getTime());

        // unix_time_now is taken in milliseconds
        // we send the events if more than SECONDS_PER_SUBMIT * 10 seconds have passed
        if ((unix_time_now.getTime() - mLastSubmittedTimestamp) > (SECONDS_PER_SUBMIT * 1000 * 10)) {
            SubmitAWSEvents();
            mLastSubmittedTimestamp = unix_time_now.getTime();
        }
    }

    /**
     * Set by Init from its bTesthook argument and passed on to the Adjust tracker.
     */
    boolean m_bTesthook;
    String m_sDeviceID;
    String m_sDeviceAdvertisingID;

}
