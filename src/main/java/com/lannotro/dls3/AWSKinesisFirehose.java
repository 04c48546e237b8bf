/*
 * Binds the shared Kinesis Firehose client to the game's activity by storing it in the inherited
 * field.
 */
package com.lannotro.dls3;

import android.app.Activity;

import com.lannotro.ftt.FTTAWSKinesisFirehose;

public class AWSKinesisFirehose extends FTTAWSKinesisFirehose
{
    public AWSKinesisFirehose(Activity activity)
    {
        // FTTAWSKinesisFirehose.onCreate reads the activity's context.
        mActivity = activity;
    }
}
