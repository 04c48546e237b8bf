/*
 * Flags a device as rooted when the build tags contain "test-keys" or a su binary exists at any
 * listed path, and caches the answer. Initialise does the check once; DeviceRooted returns false
 * until it has run.
 */
package com.lannotro.ftt;

import android.app.Activity;
import android.os.Build;

import java.io.File;

public class FTTRootUtil
{
	private static final String[] SU_PATHS =
	{
		"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/sd/xbin/su",
		"/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"
	};

	private static boolean ms_bChecked = false;
	private static boolean ms_bRooted = false;

	public static void Initialise(Activity activity)
	{
		// Later calls keep the first answer, even if the device changes meanwhile.
		if(ms_bChecked)
			return;
		ms_bChecked = true;

		ms_bRooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
		// The loop stops at the first path found.
		for(int i = 0; i < SU_PATHS.length && !ms_bRooted; i++)
		{
			ms_bRooted = new File(SU_PATHS[i]).exists();
		}
	}

	public static boolean DeviceRooted()
	{
		return ms_bRooted;
	}
}
