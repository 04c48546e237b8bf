/*
 * Lets static callers send an email with an attachment through the FTTMainActivity that
 * SetActivity stores; that call must come first.
 */
package com.lannotro.ftt;

import android.app.Activity;

public class FTTEmailManager extends Activity {
	static FTTMainActivity mActivity = null;
	public static void SetActivity(FTTMainActivity activity) {
		FTTEmailManager.mActivity = activity;
	}

	public static void EmailAttachment(final String message, final String subject, final String filename) {
		mActivity.EmailAttachment(subject, message, filename);
	}
}
