/*
 * Builds analytics events as JSON and records them through the AWS Kinesis Firehose recorder,
 * which stores records in the cache directory and uploads them on a background task. onCreate must
 * run with mActivity already set to create the recorder, and SetStreamName must supply a stream
 * before any save can succeed. eventsList holds hash codes of records saved since the last
 * successful upload so that identical records are skipped, and a successful upload clears it.
 * LogEvent keeps events it could not build or save in unsentEvents, and RetryUnsentEvents rebuilds
 * them with their stored timestamps.
 */
package com.lannotro.ftt;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FTTAWSKinesisFirehose{
    
    protected static final String LOG_TAG = "FTTAWSKinesisFirehose";

    /**
     * Must be non-null before onCreate, which reads its application context. Nothing in this class
     * assigns it.
     */
    protected Activity mActivity = null;
    protected String mStreamName = null;
    KinesisFirehoseRecorder mFirehoseRecorder = null;

    /**
     * Holds hash codes of the four-space-indented JSON text of records saved since the last
     * successful submit. SaveRecord refuses any record whose hash is already listed.
     */
    protected List<Integer> eventsList = new ArrayList<>();

    /**
     * Only the name and timestamp are kept. A retried event is rebuilt with no attributes and with
     * the session, device and metric values current at retry time.
     */
    private class CUnsentEvent
    {
        String sName;
        long lTimestamp;
    };

    protected List<CUnsentEvent> unsentEvents = new ArrayList<>();

    public void onCreate()
    {
        // The recorder keeps saved records in this directory until submitAllRecords uploads them.
        final File directory = mActivity.getApplicationContext().getCacheDir();
        Regions kinesisFirehoseRegion = Regions.EU_WEST_1; //Region the firehose stream pushes to.
        Regions cogRegion = Regions.US_EAST_1; //Region of the Cognito identity pool.
        // Credentials come from a Cognito identity pool, and the caching provider keeps them for
        // the app.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(mActivity.getApplicationContext(), "us-east-1:00000000-0000-0000-0000-000000000000", cogRegion);
        try{
            mFirehoseRecorder = new KinesisFirehoseRecorder(directory, kinesisFirehoseRegion, credentialsProvider);
        }
        catch(AmazonClientException ace){
            // On failure the recorder stays null. LogEvent and SubmitEvents then do nothing, and
            // SaveRecord returns false.
            Log.e(LOG_TAG, "AmazonClientException " + ace);
            mFirehoseRecorder = null;
        }
    }

    public void onStart()
    {
        // A new session ID is set natively on each start, and CreateEvent reads it back for every
        // event.
        FTTJNI.SetSessionID();
    }

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}
    
    public void LogNegativeIAPRevenueEvent(String packageName, long lMicros)
    {
        // The micro amount becomes the first attribute as text; for example, 990000 is stored as
        // "990000". A timestamp of 0 means the current server time is used.
        JSONObject event = CreateEvent("NEGATIVE_IAP_FOUND", String.valueOf(lMicros), "", "", "", 0);
        if (event != null)
        {
            try {
                // toString(4) indents with four spaces. SaveRecord hashes this exact text for its
                // duplicate check, so every caller must format records the same way.
                SaveRecord(event.toString(4));
            } catch (JSONException je) {
                Log.e(LOG_TAG, "JSONException" + je);
            }
        }
    }

    public void LogKinesisInstallSourceEvent(String sTrackerName, String sNetwork, String sCampaign, String sAdId)
    {
        // The four arguments become event_attribute0 to event_attribute3, and empty ones are left
        // out.
        JSONObject event = CreateEvent("INSTALL_SOURCE", sTrackerName, sNetwork, sCampaign, sAdId, 0);
        if (event != null)
        {
            try {
                SaveRecord(event.toString(4));
            } catch (JSONException je) {
                Log.e(LOG_TAG, "JSONException" + je);
            }
        }
    }

    /**
     * Removes each stored event that SaveRecord accepts. Events that still cannot be built, fail
     * to save, or match an already saved record stay queued.
     */
    public void RetryUnsentEvents()
    {
        Iterator<CUnsentEvent> iterator = unsentEvents.iterator();

        if(!iterator.hasNext())
            return;

        while(iterator.hasNext())
        {
            CUnsentEvent e = iterator.next();

            // Null attributes are left out. The stored timestamp replaces the current time unless
            // it is 0.
            JSONObject event = CreateEvent(e.sName, null, null, null, null, e.lTimestamp);
            if (event != null)
            {
                try
                {
                    if(SaveRecord(event.toString(4)))
                        iterator.remove();
                } 
                catch (JSONException je) 
                {
                    Log.e(LOG_TAG, "JSONException" + je);
                }
            }
        }

        // Starts one more upload in addition to those started by each successful SaveRecord, even
        // if nothing in the loop was saved.
        SubmitEvents();
    }

    /**
     * Returns true only when the record was handed to the recorder. A duplicate hash, a missing
     * stream name or recorder, or a recorder exception all return false.
     */
    private boolean SaveRecord(String event){
        //Skip it if we've already had the event before
        if(eventsList.contains(event.hashCode()))
            return false;

        if(mStreamName == null || mFirehoseRecorder == null)
            return false;

        try{
            mFirehoseRecorder.saveRecord(event, mStreamName);
            // Only track it if it has actually been saved.
            eventsList.add(event.hashCode());
        }
        catch(AmazonClientException ace){
            Log.e(LOG_TAG, "AmazonClientException" + ace);
            return false;
        }
        // Every accepted record starts an upload task straight away.
        SubmitEvents();
        return true;
    }

    /**
     * Combines native session, install and metric values with device data. Returns null when any
     * of the four native metrics is -1 or a JSON put fails.
     */
    private JSONObject CreateEvent(String sName, String sAttrib0, String sAttrib1, String sAttrib2, String sAttrib3, long lTimeStamp)
    {
        //Start creating JSON object which we can throw on the stream later.
        JSONObject analyticsEvent = new JSONObject();

        try
        {
            //What event this entry represents.
            analyticsEvent.put("event_type", sName);

            //Use the long get and put it in as event timestamp
            long currentTimestamp = FTTJNI.GetServerTimeMillseconds();

            // If we got a timestamp, use that, otherwise use the actual time
            analyticsEvent.put("event_timestamp",
                    lTimeStamp == 0 ? currentTimestamp : lTimeStamp);

            //Session and install source information from native code.
            String sessionID = FTTJNI.GetSessionID();

            String sInstallTracker = FTTJNI.GetInstallSourceTracker();
            String sInstallCampaign = FTTJNI.GetInstallSourceCampaign();
            long lInstallTimestamp = FTTJNI.GetInstallTimestamp();

            //Add in what package id the game has, with a suffix for testhook, rooted or non-store builds.
            JSONObject applicationObj = new JSONObject();

            // The first matching case sets the package-name suffix, checked in order: testhook,
            // rooted device, then non-store build. For example, a rooted device running a store
            // build is tagged _jb.
            if(FTTMainActivity.IsTesthook())
            {
                applicationObj.put("package_name", FTTMainActivity.GetPackageName() + "_th");
            }
            else if (FTTRootUtil.DeviceRooted())
            {
                applicationObj.put("package_name", FTTMainActivity.GetPackageName() + "_jb");
            }
            else if(!FTTDeviceManager.IsStoreVersion())
            {
                applicationObj.put("package_name", FTTMainActivity.GetPackageName() + "_ns");
            }
            else
            {
                applicationObj.put("package_name", FTTMainActivity.GetPackageName());
            }

            //Adding in application information
            applicationObj.put("title",  FTTMainActivity.GetApplicationName());
            applicationObj.put("version_name",  FTTMainActivity.GetVersionNumber());
            applicationObj.put("version_code",  FTTMainActivity.GetVersionCode());

            analyticsEvent.put("application", applicationObj);

            JSONObject attributesObj = new JSONObject();
            //Device advertising ID.
            attributesObj.put("device_advertising_id",  FTTDeviceManager.GetGAID());
            //The internal device ID.
            attributesObj.put("device_id",  FTTDeviceManager.GetDeviceID());
            //Used to mark a session.
            attributesObj.put("session_id", sessionID);

            //Used for marking where players are coming from
            attributesObj.put("install_source", sInstallTracker);
            attributesObj.put("install_campaign", sInstallCampaign);

            //Optional attributes to put on the event.
            if( sAttrib0 != null && !sAttrib0.isEmpty())
            {
                attributesObj.put("event_attribute0",  sAttrib0);
            }
            if( sAttrib1 != null && !sAttrib1.isEmpty())
            {
                attributesObj.put("event_attribute1",  sAttrib1);
            }
            if( sAttrib2 != null && !sAttrib2.isEmpty())
            {
                attributesObj.put("event_attribute2",  sAttrib2);
            }
            if( sAttrib3 != null && !sAttrib3.isEmpty())
            {
                attributesObj.put("event_attribute3",  sAttrib3);
            }


            analyticsEvent.put("attributes", attributesObj);

            {
                // Check the metrics are valid
                boolean bValidMetrics = true;

                // A value of -1 from any of the four native callbacks marks the metrics as not
                // ready. All four are fetched before the result is checked.
                double lUserProgress = FTTJNI.AnalyticsUserProgressCB();
                if(lUserProgress == -1)
                    bValidMetrics = false;

                double lUserGroup = FTTJNI.AnalyticsUserGroupCB();
                if(lUserGroup == -1)
                    bValidMetrics = false;

                double lUserType = FTTJNI.AnalyticsUserTypeCB();
                if(lUserType == -1)
                    bValidMetrics = false;

                double lUserID = FTTJNI.AnalyticsUserIDCB();
                if(lUserID == -1)
                    bValidMetrics = false;

                if(!bValidMetrics)
                {
                    // Dropping the whole event here is what sends a LogEvent call into
                    // unsentEvents for a later retry.
                    return null;
                }

                JSONObject metricsObj = new JSONObject();
                metricsObj.put("user_progress", lUserProgress);

                metricsObj.put("user_group", lUserGroup);

                metricsObj.put("user_type", lUserType);

                metricsObj.put("user_id", lUserID);

                // install_timestamp is stored with the metrics, although it comes from the install
                // lookup made earlier in this method.
                metricsObj.put("install_timestamp", lInstallTimestamp);
                analyticsEvent.put("metrics", metricsObj);
            }


            //Create initial object to put all the device information under
            JSONObject deviceObj = new JSONObject();
            //Device Manufacturer
            deviceObj.put("make",  FTTDeviceManager.GetMake());
            //Device Model
            deviceObj.put("model",  FTTDeviceManager.GetModel());

            JSONObject localeObj = new JSONObject();
            //ISO-3 language code
            localeObj.put("code",   FTTDeviceManager.GetDefaultLanguageISO3());
            localeObj.put("language",  FTTDeviceManager.GetLanguage());
            localeObj.put("country", FTTDeviceManager.GetCountryCode());

            deviceObj.put("locale", localeObj);

            JSONObject platformObj = new JSONObject();
            platformObj.put("name", "ANDROID");
            platformObj.put("version", android.os.Build.VERSION.SDK_INT);

            deviceObj.put("platform", platformObj);

            analyticsEvent.put("device", deviceObj);

        }
        catch (JSONException je)
        {
            Log.e(LOG_TAG, "JSONException in CreateEvent event" + je);
            return null;
        }

        return analyticsEvent;
    }

    /**
     * Saves a JSON event from CreateEvent with sName as its type and no attributes. An event that
     * can't be built or saved is kept in unsentEvents with the time it was logged; a repeat of a
     * saved record is skipped.
     */
    public void LogEvent(String sName)
    {
        // When the recorder is missing, nothing is saved and nothing is queued.
        if(mFirehoseRecorder != null)
        {
            CUnsentEvent unsent = new CUnsentEvent();
            unsent.sName = sName;
            // The timestamp is captured now and stored with the queued entry, so a retry reports
            // the original logging time.
            unsent.lTimestamp = FTTJNI.GetServerTimeMillseconds();
            JSONObject event = CreateEvent(sName, null, null, null, null, unsent.lTimestamp);
            try
            {
                String sRecord = event == null ? null : event.toString(4);
                // After SaveRecord returns false, the contains check separates a duplicate, which
                // is treated as delivered, from a real failure, which is queued.
                if(sRecord != null && (SaveRecord(sRecord) || eventsList.contains(sRecord.hashCode())))
                    return;
            }
            catch (JSONException je)
            {
                Log.e(LOG_TAG, "JSONException" + je);
            }
            unsentEvents.add(unsent);
        }
    }

    /**
     * SaveRecord returns false while this is null.
     */
    public void SetStreamName(String streamName){
        mStreamName = streamName;
    }

    /**
     * Each call starts a new AsyncTask. Nothing starts when the recorder is missing.
     */
    public void SubmitEvents()
    {
        if(mFirehoseRecorder != null)
            new SubmitEventsTask(this).execute();
    }

    /**
     * Being static, the task holds its owner only through a weak reference, so it does not keep
     * this object reachable.
     */
    private static class SubmitEventsTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<FTTAWSKinesisFirehose> kinesisFirehoseWeakReference;

        SubmitEventsTask(FTTAWSKinesisFirehose kinesisFirehose)
        {
            kinesisFirehoseWeakReference = new WeakReference<>(kinesisFirehose);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // submitAllRecords performs network uploads, so it runs here in doInBackground
                // rather than on the main thread.
                kinesisFirehoseWeakReference.get().mFirehoseRecorder.submitAllRecords();
            }
            catch(AmazonClientException ace) {
                Log.e(LOG_TAG,"AmazonClientException ace = " + ace);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the duplicate list is emptied, so an identical record can be saved again
            // after an upload. onPostExecute runs on the main thread.
            if(result) {
                kinesisFirehoseWeakReference.get().eventsList.clear();
                Log.d(LOG_TAG, "SubmitEvents() onPostExecute() success");
            }
        }
    }
}
