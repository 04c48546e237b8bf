/*
 * Wires the analytics base class to the activity and to this game's Firehose uploader;
 * MainActivity calls onCreate right after construction.
 */
package com.lannotro.dls3;

import android.app.Activity;

import com.lannotro.ftt.FTTAnalyticsManager;

public class AnalyticsManager extends FTTAnalyticsManager
{
    public AnalyticsManager(Activity activity)
    {
        mActivity = activity;
        mAWSKinesisFirehose = new AWSKinesisFirehose(activity);
    }
}
